/*
 * Immutable end-of-payment bundle that joins the payment data, host response, Interac data and a
 * display language.
 */
package com.valrefen.poilib;

import com.valrefen.poilib.chip.KnownTagIds;

import java.nio.charset.StandardCharsets;

public final class FinalPaymentResult
{
    private final PaymentData data;

    private final HostResponseData hostResponseData;

    private final InteracData interacData;

    private final String language;

    /**
     * The tag's raw bytes are decoded as US-ASCII only when data is non-null, has chip data and
     * the tag is present; otherwise the supplied language is kept, even if it is null.
     */
    public FinalPaymentResult(PaymentData data, HostResponseData hostResponseData, InteracData interacData, String language)
    {
        this.data = data;
        this.hostResponseData = hostResponseData;
        this.interacData = interacData;
        // Tag 0x5F2D on the card takes precedence over the supplied language
        this.language = (data != null && data.hasChipData() && data.getTagMap().get(KnownTagIds.LanguagePreference) != null) ? new String(data.getTagMap().get(KnownTagIds.LanguagePreference).getValue(), StandardCharsets.US_ASCII) : language;
    }

    public PaymentData getData()
    {
        return data;
    }

    public HostResponseData getHostResponseData()
    {
        return hostResponseData;
    }

    public InteracData getInteracData()
    {
        return interacData;
    }

    public String getLanguage()
    {
        return language;
    }
}
