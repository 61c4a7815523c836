/*
 * Exception that carries a message supplied by the caller about an AMA API failure.
 */
package com.valrefen.network.ama.exceptions

class AmaApiException(errorMessage: String) : Exception(errorMessage)
