package com.valrefen.network.ama

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.network.ama.interfaces.AmaApi
import java.io.IOException
import java.net.URL

/**
 * Factory for creating AMA API instances.
 *
 * Provides methods to instantiate either standard or debug implementations
 * of the AMA API, with necessary configuration parameters.
 */
object AmaApiFactory {

    /**
     * Creates a standard AMA API instance.
     *
     * @param context Application context
     * @param url Base URL for API endpoints
     * @param filesDir Directory for storing local data
     * @param applicationName Name of the application using the API
     * @param logger Optional logger for API operations
     *
     * @return Configured AMA API instance
     * @throws IOException if the API instance can't be created
     */
    @JvmStatic
    @Throws(IOException::class)
    fun create(context: Context, url: URL?, filesDir: String,
               applicationName: String, logger: Logger?): AmaApi {
        // Only the application context is passed on, so the API instance never keeps the caller's
        // Activity or Service context.
        return AmaApiImpl(context.applicationContext, url, filesDir, applicationName,
                          logger)
    }

    /**
     * Creates a debug AMA API instance.
     *
     * Same as [create] but with debug mode enabled.
     *
     * @param context Application context
     * @param url Base URL for API endpoints
     * @param filesDir Directory for storing local data
     * @param applicationName Name of the application using the API
     * @param logger Optional logger for API operations
     *
     * @return Configured AMA API instance in debug mode
     * @throws IOException if the API instance can't be created
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createDebug(context: Context, url: URL?, filesDir: String,
                    applicationName: String, logger: Logger?): AmaApi {
        // Identical to create except for debug = true; the two factory methods must be kept in
        // step when constructor arguments change.
        return AmaApiImpl(context.applicationContext, url, filesDir, applicationName,
                          logger, debugLogging = true)
    }
}
