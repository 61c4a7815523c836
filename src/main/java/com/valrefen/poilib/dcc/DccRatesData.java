/*
 * Read-only view of one DCC rate quote: foreign amount, currency and scale, rate details, host
 * response, support status, reason code and the customer prompt text.
 */
package com.valrefen.poilib.dcc;

import java.math.BigDecimal;

public interface DccRatesData
{
    BigDecimal getForeignAmount();
    String getForeignCurrency();
    String getForeignCurrencyScale();
    BigDecimal getRateTimestamp();
    String getRateLifetime();
    String getMargin();
    String getRateSource();
    BigDecimal getRate();
    String getProcessorResponseCode();
    String getHostData();

    String getForeignCurrencyAlpha();
    boolean isSupported();
    Integer getReasonCode();

    DccRatesPromptData getPromptData();
}
