package com.valrefen.network.azure.interfaces

import com.valrefen.logger.Logger
import com.valrefen.network.azure.exceptions.DownloadFailureException
import com.valrefen.network.azure.exceptions.UploadFailureException
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

/**
 * Interface class for implementation of the Azure API
 */
interface AzureApi {

    /**
     * downloadFromBlobWithSASUrl
     *
     * Method that defines base implementation of the Azure API download functionality.
     *
     * @param url The fully qualified URL.
     * @param targetFileName The filename to target/create.
     * @param userAgent User agent string.
     * @return The absolute path of the downloaded file
     */
    @Throws(
        DownloadFailureException::class,
        UnknownHostException::class,
        SocketTimeoutException::class,
        IOException::class
    )
    /**
     * Returns the absolute path of the file written for targetFileName. Network failures surface
     * as UnknownHostException or SocketTimeoutException, and other service failures as
     * DownloadFailureException.
     */
    fun downloadFromBlobWithSASUrl(
        url: URL,
        targetFileName: String,
        userAgent: String,
    ): String

    /**
     * uploadToBlobWithSASUrl
     *
     * Method that defines base implementation of the Azure API upload functionality.
     *
     * @param url The fully qualified URL.
     * @param uploadFile The file to upload.
     */
    @Throws(
        UploadFailureException::class,
        UnknownHostException::class,
        SocketTimeoutException::class,
        IOException::class
    )
    /**
     * Failures are reported by throwing; there is no return value. The service rejecting the
     * upload surfaces as UploadFailureException, and I/O problems as IOException.
     */
    fun uploadToBlobWithSASUrl(
        url: URL,
        uploadFile: File
    )

    /**
     * setLogger
     *
     * This method will set the class that will handle any present logging
     *
     * @param logger the class that will handle our logging
     */
    fun setLogger(logger: Logger)
}
