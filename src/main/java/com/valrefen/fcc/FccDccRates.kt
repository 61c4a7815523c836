/*
 * Exposes a Freeway transaction response as DCC rate data. Each getter reads one field from the
 * response's dccResponseData and yields null when the response or that block is missing. Prompt
 * data is passed through as given, and only isSupported also checks the response decision.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.models.DccRateResponseData
import com.valrefen.network.freeway.models.YesNoParam
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.dcc.DccRatesPromptData
import java.math.BigDecimal

/**
 * Implementation of POILib's [DccRatesData] backed by a Freeway response
 */
internal class FccDccRates(
    val res: TransactionResponse?,
    private val dccPromptData: DccRatesPromptData?,
) : DccRatesData {
    /**
     * The comparison is exact and case-sensitive, so "accept" does not count, unlike
     * FccDecision.parse, which uppercases first.
     */
    private val isGoodResponse: Boolean
        get() = res != null && res.decision() == "ACCEPT"

    override fun getProcessorResponseCode(): String? = res?.dccResponseData()?.processorResponseCode()

    override fun getReasonCode(): Int? = res?.dccResponseData()?.reasonCode()

    /**
     * Both conditions must hold: a REJECT response with supported set to YES gives false, while
     * getRate and the other getters still return that response's values.
     */
    override fun isSupported(): Boolean {
        if (isGoodResponse) {
            return res?.dccResponseData()?.supported() == YesNoParam.YES
        }
        return false
    }

    override fun getMargin(): String? {
        return res?.dccResponseData()?.margin()
    }

    override fun getRate(): BigDecimal? {
        return res?.dccResponseData()?.rate()
    }

    override fun getRateTimestamp(): BigDecimal? {
        return res?.dccResponseData()?.rateTimeStamp()
    }

    override fun getForeignAmount(): BigDecimal? {
        return res?.dccResponseData()?.foreignAmount()
    }

    override fun getForeignCurrency(): String? {
        return res?.dccResponseData()?.foreignCurrency()
    }

    override fun getForeignCurrencyAlpha(): String? {
        return res?.dccResponseData()?.foreignCurrencyAlpha()
    }

    override fun getForeignCurrencyScale(): String? {
        return res?.dccResponseData()?.foreignCurrencyScale()
    }

    override fun getHostData(): String? {
        return res?.dccResponseData()?.hostData()
    }

    override fun getRateSource(): String? {
        return res?.dccResponseData()?.rateSource()
    }

    override fun getRateLifetime(): String? {
        return res?.dccResponseData()?.rateLifetime()
    }

    override fun getPromptData(): DccRatesPromptData? = dccPromptData
}
