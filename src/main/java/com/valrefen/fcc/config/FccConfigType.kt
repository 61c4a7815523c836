/*
 * Maps each config kind to its file name and, for BinMap.txt only, to a bundled raw resource used
 * as its default. Every other kind has a null defaultResourceId, and the constants below give the
 * file name for each entry.
 */
package com.valrefen.fcc.config

import com.valrefen.fcc.R

enum class FccConfigType(val path: String, val defaultResourceId: Int?) {
    FREEWAY(FREEWAY_CONFIG, null),
    BIN_DATA(BIN_MAP_TXT, R.raw.binmap),
    RECEIPT(RECEIPT_CONFIG, null),
    PAL_HISTORY(PAL_HISTORY_CONFIG, null),
    OFFLINE(OFFLINE_CONFIG, null),
    FCC_GENERAL(FCC_GENERAL_CONFIG, null),
    CUSTOM(FCC_CUSTOM_CONFIG, null),
    DCC_BIN_RANGE(DCC_BIN_MAP_TXT, null),
}

internal const val FREEWAY_CONFIG = "Freeway.config"
internal const val BIN_MAP_TXT = "BinMap.txt"
internal const val RECEIPT_CONFIG = "Receipt.config"
internal const val PAL_HISTORY_CONFIG = "PalHistory.config"
internal const val OFFLINE_CONFIG = "Offline.config"
internal const val FCC_GENERAL_CONFIG = "FccGeneral.config"
internal const val FCC_CUSTOM_CONFIG = "FccCustom.config"
internal const val DCC_BIN_MAP_TXT = "DccBinRange.txt"
