package com.valrefen.fcc

import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.poilib.GiftCardTransactionType
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiLabelModifier
import com.valrefen.poilib.properties.PoiDeviceProperties

abstract class FccLabelFormatter<T : PoiLabelModifier> {

    /**
     * Label and value keys pair up by index, giving four label slots.
     */
    protected val poiLabels = arrayOf("TILABEL1", "TILABEL2", "TILABEL3", "TILABEL4")
    protected val poiValues = arrayOf("TIVALUE1", "TIVALUE2", "TIVALUE3", "TIVALUE4")


    /**
     * Labels are generated only when none are already set, so labels given by the caller are kept.
     */
    fun format(properties: PoiDeviceProperties, req: TransactionRequest, obj: T) {
        if (obj.labels == null)
            generateLabels(properties, req, obj)
    }

    abstract fun generateLabels(properties: PoiDeviceProperties, req: TransactionRequest, obj: T)

    /**
     * Returns the prompt id for the gift card transaction type, or -1 for any other type,
     * including none.
     */
    protected fun getGiftCardPrompt(paymentOpts: PaymentOptions): Int {
        val promptId: Int
        when(paymentOpts.giftCardTransactionType) {
            GiftCardTransactionType.ACTIVATE -> promptId = 400
            GiftCardTransactionType.DEACTIVATE -> promptId = 410
            GiftCardTransactionType.INQUIRY -> promptId = 420
            GiftCardTransactionType.CASHOUT -> promptId = 430
            else -> promptId = -1
        }
        return promptId
    }
}
