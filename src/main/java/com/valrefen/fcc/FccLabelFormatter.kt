/*
 * Fills in the label and value pairs a device shows, but only when the target has none yet, so
 * labels set by the caller are kept. Subclasses write into four parallel slots, TILABEL1-4 and
 * TIVALUE1-4, filled in order. Amounts are rounded to two decimal places and shown in the default
 * locale's currency format.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.poilib.GiftCardTransactionType
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiLabelModifier
import com.valrefen.poilib.properties.PoiDeviceProperties
import com.valrefen.poilib.PoiLabel
import com.valrefen.poilib.PoiLabelCollection
import com.valrefen.poilib.tip.PromptForTipRequest
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

abstract class FccLabelFormatter<T : PoiLabelModifier> {

    protected val poiLabels = arrayOf("TILABEL1", "TILABEL2", "TILABEL3", "TILABEL4")
    protected val poiValues = arrayOf("TIVALUE1", "TIVALUE2", "TIVALUE3", "TIVALUE4")


    fun format(properties: PoiDeviceProperties, req: TransactionRequest, obj: T) {
        if (obj.labels == null)
            generateLabels(properties, req, obj)
    }

    abstract fun generateLabels(properties: PoiDeviceProperties, req: TransactionRequest, obj: T)

    /**
     * Maps the gift card transaction type to a label index; any other value gives -1.
     */
    protected fun getGiftCardPrompt(paymentOpts: PaymentOptions): Int {
        val promptId: Int
        when(paymentOpts.giftCardTransactionType) {
            GiftCardTransactionType.ACTIVATE -> promptId = PoiLabel.ACTIVATE_LABEL_IDX
            GiftCardTransactionType.DEACTIVATE -> promptId = PoiLabel.DEACTIVATE_LABEL_IDX
            GiftCardTransactionType.INQUIRY -> promptId = PoiLabel.INQUIRY_LABEL_IDX
            GiftCardTransactionType.CASHOUT -> promptId = PoiLabel.CASHOUT_LABEL_IDX
            else -> promptId = -1
        }
        return promptId
    }
}

/**
 * Builds the label/value pairs shown on the device when a payment starts.
 */
val DEFAULT_PAYMENT_START_FORMATTER = object: FccLabelFormatter<PaymentOptions>()
{
    // Slot order is an optional gift card label with no value, then subtotal and tip when
    // tipAmount is set, then the total when it is above zero. Example with a gift card label and a
    // tip: slots 1-4 hold gift card, subtotal, tip and total, which uses every slot. A zero or
    // null total adds nothing.
    override fun generateLabels(properties: PoiDeviceProperties,
        req: TransactionRequest, opts: PaymentOptions)
    {
        val keyValues = hashMapOf<String, String?>()
        var index = 0

        //Handle case of gift card prompt
        properties.getDefaultLabel(getGiftCardPrompt(opts))?.let {
            keyValues[poiLabels[index++]] = it
        }

        //Add Base and Tip amounts
        if (opts.tipAmount != null)
        {
            keyValues[poiLabels[index]] = properties.getDefaultLabel(PoiLabel.SUBTOTAL_LABEL_IDX)
            keyValues[poiValues[index++]] = opts.baseAmount?.toCurrencyString()

            keyValues[poiLabels[index]] = properties.getDefaultLabel(PoiLabel.TIP_LABEL_IDX)
            keyValues[poiValues[index++]] = opts.tipAmount?.toCurrencyString()
        }

        //Add the total amount
        val totalAmount = opts.totalAmount
        if (totalAmount != null && totalAmount > BigDecimal.ZERO)
        {
            keyValues[poiLabels[index]] = properties.getDefaultLabel(PoiLabel.TOTAL_LABEL_IDX)
            // index is not advanced after the total because nothing is written after it.
            keyValues[poiValues[index]] = totalAmount.toCurrencyString()
        }

        opts.labels = PoiLabelCollection.fromMap(keyValues)
    }
}

val DEFAULT_TIP_REQUEST_FORMATTER = object: FccLabelFormatter<PromptForTipRequest>()
{
    override fun generateLabels(properties: PoiDeviceProperties,
        req: TransactionRequest, tipPrompt: PromptForTipRequest)
    {
        //Only the base amount of the tip prompt is shown
        val amount = tipPrompt.baseAmount?.toCurrencyString()
        // Only one pair is produced, pairing the total label with the base amount.
        tipPrompt.labels = PoiLabelCollection.fromValues(
            PoiLabel("TILABEL1", properties.getDefaultLabel(PoiLabel.TOTAL_LABEL_IDX)),
            PoiLabel("TIVALUE1", amount))
    }
}

//Helper to return a regionalized currency representation
private fun formatCurrency(amount: Double): String =
    NumberFormat.getCurrencyInstance(Locale.getDefault()).format(amount)

/**
 * Rounds HALF_UP to two decimal places, then converts to Double for NumberFormat. For example,
 * 12.345 becomes 12.35, shown as $12.35 under a US locale.
 */
private fun BigDecimal.toCurrencyString(): String =
    formatCurrency(this.setScale(2, BigDecimal.ROUND_HALF_UP).toDouble())
