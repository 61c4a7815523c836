package com.valrefen.network.ama.exceptions

/**
 * Wraps whatever stopped a command while it was executing.
 */
class CommandInterruptedException(cause: Exception) : Exception(cause.message, cause)
