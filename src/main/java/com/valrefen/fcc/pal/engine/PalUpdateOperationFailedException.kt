package com.valrefen.fcc.pal.engine

/**
 * Exception describing a failed PAL update operation.
 */
class PalUpdateOperationFailedException(message: String, e: Exception? = null) : Exception(message, e) {

    /**
     * Can be replaced after construction; build sets it even when errorPosMessage is null, which
     * leaves it null.
     */
    var errorMessage = e?.message // Explicit error message; defaults to the cause's message.

    companion object {
        /**
         * Builds an exception with an explicit error message instead of one taken from a cause.
         */
        fun build(message: String, errorPosMessage: String?) : PalUpdateOperationFailedException {
            // Built without a cause, so errorMessage starts null until assigned below.
            val posException = PalUpdateOperationFailedException(message)
            posException.errorMessage = errorPosMessage
            return posException
        }
    }
}
