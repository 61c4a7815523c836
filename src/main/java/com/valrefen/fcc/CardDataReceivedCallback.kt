package com.valrefen.fcc

import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentOptions

/**
 * Called with the received card data; may return modified payment data.
 */
fun interface CardDataReceivedCallback {
    /**
     * Exceptions thrown by an implementation are allowed to propagate to the caller.
     */
    @Throws(Exception::class)
    fun getModifiedPaymentData(paymentOptions: PaymentOptions, basicCardData: BasicCardData): ModifiedPaymentData?
}
