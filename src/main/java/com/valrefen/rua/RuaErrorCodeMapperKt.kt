/*
 * Translates a RUA reader error code into a POI library error code. A timeout maps to
 * DEVICE_TIMEOUT and a blocked card to CARD_BLOCKED. Three card-read failures map to BAD_CARD, and
 * null or any other code maps to DEVICE_ERROR.
 */
@file:JvmName("RuaErrorCodeMapperKt")

package com.valrefen.rua

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode
import com.valrefen.poilib.ErrorCodes

fun mapRuaErrorToPoiErrorCode(code: com.valnetia.roamreaderunifiedapi.constants.ErrorCode?): Int {
    return when (code) {
        ErrorCode.TimeoutExpired -> ErrorCodes.DEVICE_TIMEOUT
        ErrorCode.CardExpired -> ErrorCodes.BAD_CARD
        ErrorCode.InvalidTrackData -> ErrorCodes.BAD_CARD
        ErrorCode.CardBlocked -> ErrorCodes.CARD_BLOCKED
        ErrorCode.CardReaderGeneralError -> ErrorCodes.BAD_CARD
        else -> ErrorCodes.DEVICE_ERROR
    }
}
