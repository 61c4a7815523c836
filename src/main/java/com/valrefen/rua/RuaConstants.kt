package com.valrefen.rua

import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI

internal const val DRIVER_NAME = "RUA"
internal val BIG_DECIMAL_ONE_HUNDRED = "100".toBigDecimal()
/**
 * Read from the SDK once, when this file's values are first initialized.
 */
internal val ROAM_SDK_VERSION: String = RoamReaderUnifiedAPI.getApiVersion()

/**
 * Default value for configurable limits, meaning no limit. 4294967295 is the largest
 * unsigned 32-bit value.
 */
internal val NO_LIMIT_DEFAULT = 4294967295L
