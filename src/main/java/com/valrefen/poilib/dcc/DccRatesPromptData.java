/*
 * Immutable holder of the merchant's local currency, as alpha and code strings, and two paragraphs
 * of prompt text. The constructor stores what it is given, null included, and each getter returns
 * that same reference.
 */
package com.valrefen.poilib.dcc;

public final class DccRatesPromptData
{
    private final String merchantLocalCurrencyAlpha;
    private final String merchantLocalCurrencyCode;
    private final String paragraph1;
    private final String paragraph2;

    public DccRatesPromptData(String merchantLocalCurrencyAlpha, String merchantLocalCurrencyCode, String paragraph1, String paragraph2)
    {
        this.merchantLocalCurrencyAlpha = merchantLocalCurrencyAlpha;
        this.merchantLocalCurrencyCode = merchantLocalCurrencyCode;
        this.paragraph1 = paragraph1;
        this.paragraph2 = paragraph2;
    }

    public String getMerchantLocalCurrencyAlpha()
    {
        return merchantLocalCurrencyAlpha;
    }

    public String getMerchantLocalCurrencyCode()
    {
        return merchantLocalCurrencyCode;
    }

    public String getParagraph1() {
        return paragraph1;
    }

    public String getParagraph2() {
        return paragraph2;
    }
}
