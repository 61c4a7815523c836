/*
 * Provides a debug log of reader messages and a copy helper for payment data. log writes the
 * command, response code and any response type and error code on one line. It then passes the
 * message's data map to logRuaResponseData, which logs every other entry and masks the cardholder
 * name and PIN entries. cloneWithTagMap builds a new PaymentData from the receiver's settings.
 */
package com.valrefen.rua

import com.valrefen.logger.Logger
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.card.RuaPinData
import com.valnetia.roamreaderunifiedapi.constants.Parameter

internal fun RuaMessage.log(logger: Logger) {
    // Response type and error code each appear only when non-null; otherwise an empty string takes
    // their place.
    logger.d("Command: ${this.command()}. ResponseCode: ${this.responseCode()}. ${this.responseType()?.run { "ResponseType: ${this}." } ?: ""} ${this.errorCode()?.run { "ErrorCode: ${this}." } ?: ""}")
    this.data.logRuaResponseData(logger)
}

internal fun Map<Parameter, Any?>?.logRuaResponseData(logger: Logger) {
    // A null map logs nothing.
    this?.let { map ->
        map.forEach {
            when (it.key) {
                // These values contain sensitive data, so only the key is logged
                Parameter.CardHolderName,
                Parameter.CardholderNameExtended,
                Parameter.OnlinePINBlock,
                Parameter.OnlinePINSMID,
                     -> {
                    logger.d("Key: ${it.key}. Value: *******")
                }
                // These params are not logged here
                Parameter.Command,
                Parameter.ErrorCode,
                Parameter.ResponseCode,
                Parameter.ResponseType,
                     -> {
                    // Do nothing here
                }

                else -> {
                    logger.d("Key: ${it.key}. Value: ${it.value}")
                }
            }
        }
    }
}

/**
 * Keeps the receiver's amounts, fallback mode and transaction type, but takes the card data, tag
 * map and PIN data from the arguments. The PIN data defaults to null.
 */
internal fun PaymentData.cloneWithTagMap(
    tagMap: Map<Int, ChipTag>,
    ruaCardData: RuaCardData,
    data: RuaPinData? = null
) = PaymentData(
    ruaCardData,
    tagMap,
    this.transactionAmount,
    this.cashbackAmount,
    this.fallbackMode,
    this.paymentTransactionType,
    data
)
