package com.valrefen.network.azure.exceptions

/**
 * Exception thrown during azure api failure
 */
class UploadFailureException(message: String): Exception(message)
