/*
 * Bundles the callbacks a caller supplies: a required response callback plus optional reversal,
 * card-data and AID-selection callbacks. Two getters substitute shared defaults for missing
 * reversal and card-data callbacks, so their results are never null; the AID-selection callback
 * has no default and stays nullable.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.callbacks.DefaultFreewayErrorCallbacks
import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks
import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.aidselection.AidSelectionCallback

/**
 * @property responseCallback Receives the responses
 * @property reversalCallbacks Callbacks related to reversals
 * @property cardDataReceivedCallback Allows card information to be modified
 * @property aidSelectionCallback Allows AID selection to be handled
 */
class FccCallbacks(
    val responseCallback: FccResponseCallback,
    val reversalCallbacks: FreewayErrorCallbacks? = null,
    val cardDataReceivedCallback: CardDataReceivedCallback? = null,
    val aidSelectionCallback: AidSelectionCallback? = null
) {
    fun getReversalCallbackOrDefault(): FreewayErrorCallbacks {
        return reversalCallbacks ?: DEFAULT_REVERSAL_CALLBACK
    }

    fun getCardDataReceivedCallbackOrDefault(): CardDataReceivedCallback {
        return cardDataReceivedCallback ?: DEFAULT_CARD_DATA_CALLBACK
    }

    companion object {
        /**
         * Returns null for every card, so by default no modified payment data is offered.
         */
        private val DEFAULT_CARD_DATA_CALLBACK = object : CardDataReceivedCallback {
            override fun getModifiedPaymentData(
                paymentOptions: PaymentOptions, basicCardData: BasicCardData
            ): ModifiedPaymentData? {
                return null
            }
        }

        /**
         * A single instance in the companion object is shared by every FccCallbacks created
         * without reversal callbacks.
         */
        private val DEFAULT_REVERSAL_CALLBACK = DefaultFreewayErrorCallbacks()
    }
}
