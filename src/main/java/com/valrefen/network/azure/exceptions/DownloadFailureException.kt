package com.valrefen.network.azure.exceptions

/**
 * Exception thrown during azure api failure
 */
class DownloadFailureException(message: String): Exception(message)
