@file:JvmName("RuaErrorCodeMapperKt")

package com.valrefen.rua

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode

/**
 * Maps a RUA error to a poilib error code. Expired cards, bad track data and general reader errors
 * all share 3127. A null or unlisted code falls back to 3121.
 */
fun mapRuaErrorToPoiErrorCode(code: com.valnetia.roamreaderunifiedapi.constants.ErrorCode?): Int {
    return when (code) {
        ErrorCode.TimeoutExpired -> 3128
        ErrorCode.CardExpired -> 3127
        ErrorCode.InvalidTrackData -> 3127
        ErrorCode.CardBlocked -> 3125
        ErrorCode.CardReaderGeneralError -> 3127
        else -> 3121
    }
}
