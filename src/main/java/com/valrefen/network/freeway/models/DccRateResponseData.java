/*
 * Read-only model of a dccReply element that answers a DCC rate request, holding the processor's
 * verdict, the rate and the converted foreign amount. Simple XML builds it through the private
 * annotated constructor, matching each parameter to a child element by name. Every element is
 * optional, so absent ones stay null. getReasonCodeMessage turns reasonCode into readable text.
 * equals and hashCode cover all thirteen fields, so two parsed replies with the same content are
 * equal and hash alike.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "dccReply", strict = false)
@Getter
@Accessors(fluent = true)
public final class DccRateResponseData {
    @Element(required = false)
    final String processorResponseCode;

    /**
     * Left null when the reply has no supported element.
     */
    @Element(required = false)
    final YesNoParam supported;

    /**
     * Margin added to the exchange rate.
     */
    @Element(required = false)
    final String margin;

    /**
     * Held as an Integer, not an int, so that a missing element stays null. getReasonCodeMessage
     * throws in that case.
     */
    @Element(required = false)
    final Integer reasonCode;

    @Element(required = false)
    final BigDecimal rate;

    /**
     * Parsed as a BigDecimal, so the element must contain plain numeric text or parsing fails.
     */
    @Element(required = false)
    final BigDecimal rateTimeStamp;

    /**
     * Transaction amount in the foreign currency
     */
    @Element(required = false)
    final BigDecimal foreignAmount;

    /**
     * Currency code for the foreign currency
     */
    @Element(required = false)
    final String foreignCurrency;

    /**
     * Alpha currency code for the foreign currency
     */
    @Element(required = false)
    final String foreignCurrencyAlpha;

    /**
     * The scale of the currency (i.e. number of decimal places).
     */
    @Element(required = false)
    final String foreignCurrencyScale;

    @Element(required = false)
    final String hostData;

    @Element(required = false)
    final String rateSource;

    @Element(required = false)
    final String rateLifetime;

    /**
     * Every constructor must assign each final field, hence the explicit nulls. The resulting
     * object has every getter return null.
     */
    private DccRateResponseData() {
        this.processorResponseCode = null;
        this.supported = null;
        this.margin = null;
        this.reasonCode = null;
        this.rate = null;
        this.rateTimeStamp = null;
        this.foreignAmount = null;
        this.foreignCurrency = null;
        this.foreignCurrencyAlpha = null;
        this.foreignCurrencyScale = null;
        this.hostData = null;
        this.rateSource = null;
        this.rateLifetime  = null;
    }

    /**
     * Private and no builder is declared, so code outside the class has no constructor to call.
     * The values come from the matching child elements of a parsed reply.
     */
    private DccRateResponseData(@Element(name = "processorResponseCode") String processorResponseCode,
                                @Element(name = "supported") YesNoParam supported,
                                @Element(name = "margin") String margin,
                                @Element(name = "reasonCode") Integer reasonCode,
                                @Element(name = "rate") BigDecimal rate,
                                @Element(name = "rateTimeStamp") BigDecimal rateTimeStamp,
                                @Element(name = "foreignAmount") BigDecimal foreignAmount,
                                @Element(name = "foreignCurrency") String foreignCurrency,
                                @Element(name = "foreignCurrencyAlpha") String foreignCurrencyAlpha,
                                @Element(name = "foreignCurrencyScale") String foreignCurrencyScale,
                                @Element(name = "hostData") String hostData,
                                @Element(name = "rateSource") String rateSource,
                                @Element(name = "rateLifetime") String rateLifetime) {
        this.processorResponseCode = processorResponseCode;
        this.supported = supported;
        this.margin = margin;
        this.reasonCode = reasonCode;
        this.rate = rate;
        this.rateTimeStamp = rateTimeStamp;
        this.foreignAmount = foreignAmount;
        this.foreignCurrency = foreignCurrency;
        this.foreignCurrencyAlpha = foreignCurrencyAlpha;
        this.foreignCurrencyScale = foreignCurrencyScale;
        this.hostData = hostData;
        this.rateSource = rateSource;
        this.rateLifetime = rateLifetime;
    }

    /**
     * Maps reasonCode to a fixed message. 701 and 702 say whether the card is eligible for DCC,
     * while 703, 208 and 236 describe failures. Any other code is echoed back.
     */
    public String getReasonCodeMessage() {

        // Without an element the method throws IllegalStateException rather than returning text,
        // so check reasonCode() first if the reply may omit it.
        if (this.reasonCode == null) {
            throw new IllegalStateException("Missing reasonCode!");
        }

        // The switch unboxes the Integer, which is why the null check must come first. Without it,
        // a missing code would surface as a NullPointerException.
        switch (this.reasonCode) {
            case 701:
                return "Card eligible for DCC";
            case 702:
                return "Card not eligible for DCC";
            case 703:
                return "Merchant credentials not correct - Contact ValreFen about store processor config";
            case 208:
                return "Invalid Card";
            case 236:
                return "Processor Failure";
            default:
                // For example, a reasonCode of 999 returns "Unknown DccReply ReasonCode: 999".
                return "Unknown DccReply ReasonCode: " + this.reasonCode;
        }
    }

    /**
     * Compares every field with Objects.equals, so two nulls match. BigDecimal equality also
     * compares scale, so rates of 1.5 and 1.50 make the replies unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DccRateResponseData)) {
            return false;
        }
        DccRateResponseData other = (DccRateResponseData) o;
        return Objects.equals(processorResponseCode, other.processorResponseCode)
                && Objects.equals(margin, other.margin)
                && Objects.equals(supported, other.supported)
                && Objects.equals(reasonCode, other.reasonCode)
                && Objects.equals(rate, other.rate)
                && Objects.equals(rateTimeStamp, other.rateTimeStamp)
                && Objects.equals(foreignAmount, other.foreignAmount)
                && Objects.equals(foreignCurrency, other.foreignCurrency)
                && Objects.equals(foreignCurrencyAlpha, other.foreignCurrencyAlpha)
                && Objects.equals(foreignCurrencyScale, other.foreignCurrencyScale)
                && Objects.equals(hostData, other.hostData)
                && Objects.equals(rateSource, other.rateSource)
                && Objects.equals(rateLifetime, other.rateLifetime);
    }

    /**
     * Mixes the fields in the same order as equals. Each step multiplies by 59 and adds the
     * field's hash, or 43 for null. With all fields null, the first two steps give 1*59+43 = 102,
     * then 102*59+43 = 6061, and later steps let int overflow wrap.
     */
    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        result = result * prime + (processorResponseCode == null ? 43 : processorResponseCode.hashCode());
        result = result * prime + (margin == null ? 43 : margin.hashCode());
        result = result * prime + (supported == null ? 43 : supported.hashCode());
        result = result * prime + (reasonCode == null ? 43 : reasonCode.hashCode());
        result = result * prime + (rate == null ? 43 : rate.hashCode());
        result = result * prime + (rateTimeStamp == null ? 43 : rateTimeStamp.hashCode());
        result = result * prime + (foreignAmount == null ? 43 : foreignAmount.hashCode());
        result = result * prime + (foreignCurrency == null ? 43 : foreignCurrency.hashCode());
        result = result * prime + (foreignCurrencyAlpha == null ? 43 : foreignCurrencyAlpha.hashCode());
        result = result * prime + (foreignCurrencyScale == null ? 43 : foreignCurrencyScale.hashCode());
        result = result * prime + (hostData == null ? 43 : hostData.hashCode());
        result = result * prime + (rateSource == null ? 43 : rateSource.hashCode());
        result = result * prime + (rateLifetime == null ? 43 : rateLifetime.hashCode());
        return result;
    }
}
