package com.valrefen.network.azure

import com.valrefen.logger.Logger
import com.valrefen.network.azure.exceptions.DownloadFailureException
import com.valrefen.network.azure.exceptions.UploadFailureException
import com.valrefen.network.azure.interfaces.AzureApi
import com.valrefen.network.utils.runWithDisconnect
import com.valrefen.network.utils.sanitize
import com.valrefen.network.utils.urlConnection
import java.io.File
import java.net.URL

/**
 * Blob transfers with a shared access signature URL: a GET reads the blob, a PUT of a block blob
 * writes it.
 */
internal class AzureApiImpl(private var logger: Logger, private val debug: Boolean) : AzureApi {

    /**
     * SAS URLs carry the access signature in their query, so the URLs are sanitized before logging
     * unless debug is on.
     */
    private fun URL.forLog() = if (debug) toString() else sanitize()

    /**
     * A target ending in a separator or naming a directory receives the blob under the last
     * segment of the URL path.
     */
    override fun downloadFromBlobWithSASUrl(url: URL, targetFileName: String, userAgent: String): String {
        // For example, target "out/" and URL path "/c/logs.zip" give out/logs.zip.
        val target = File(targetFileName).let {
            if (targetFileName.endsWith("/") || it.isDirectory) File(it, url.path.substringAfterLast('/')) else it
        }
        return urlConnection(url).runWithDisconnect {
            logger.d("GET ${url.forLog()}")
            requestMethod = "GET"
            setRequestProperty("User-Agent", userAgent)
            // Reading responseCode sends the request. Any status but 200 throws before the target
            // file is opened.
            if (responseCode != 200) throw DownloadFailureException("Download failed with code $responseCode")
            // Creates missing parent folders so that a nested target path can be written.
            target.parentFile?.mkdirs()
            inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            target.absolutePath
        }
    }

    override fun uploadToBlobWithSASUrl(url: URL, uploadFile: File) {
        urlConnection(url).runWithDisconnect {
            logger.d("PUT ${url.forLog()}")
            requestMethod = "PUT"
            doOutput = true
            setRequestProperty("x-ms-blob-type", "BlockBlob")
            // A fixed length streams the file without buffering it in memory and sets
            // Content-Length to the file size.
            setFixedLengthStreamingMode(uploadFile.length())
            uploadFile.inputStream().use { input -> outputStream.use { input.copyTo(it) } }
            // Any 2xx counts, because a blob PUT answers 201 Created, not 200.
            if (responseCode !in 200..299) throw UploadFailureException("Upload failed with code $responseCode")
        }
    }

    override fun setLogger(logger: Logger) {
        this.logger = logger
    }
}
