package com.valrefen.fcc

/**
 * Used when no timeout was stored for the device.
 */
internal const val DEFAULT_PAL_TIMEOUT_MILLIS = 100_000

const val AMA_AFCC_NAME = "AFCC"
