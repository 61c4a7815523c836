package com.valrefen.fcc

/* Error codes used within the FCC SDK */
object FccErrorCodes {
    /**
     * Internal error
     */
    const val INTERNAL_ERROR = 3008

    /**
     * Error that was received from Freeway
     */
    const val FREEWAY_FAILURE = 3025

    /**
     * SAF (store and forward) error while processing
     */
    const val SAF_ERROR = 8005

    /**
     * Invalid request
     */
    const val INVALID_REQUEST = 3010

    /**
     * Unable to communicate with Freeway
     */
    const val FAILED_FREEWAY_COMMUNICATION = 3031
}
