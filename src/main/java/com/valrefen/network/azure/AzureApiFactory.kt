package com.valrefen.network.azure

import com.valrefen.logger.Logger
import com.valrefen.network.azure.interfaces.AzureApi

/**
 * Creates the Azure blob storage client used by the AMA manager for command downloads and uploads.
 */
object AzureApiFactory {
    /** With debug on, the full SAS URLs are logged; otherwise their parameters are hidden. */
    @JvmStatic
    fun create(logger: Logger, debug: Boolean): AzureApi = AzureApiImpl(logger, debug)
}
