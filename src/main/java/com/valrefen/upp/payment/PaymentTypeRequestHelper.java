/*
 * Builds payment-type request payloads: a leading flag character, then a one-letter payment type
 * from getPaymentType, and, for createPayload only, an amount field.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.PoiCardType;
import com.valrefen.upp.UppPayloadBuilder;
import com.valrefen.upp.card.AmountFormatter;

import java.math.BigDecimal;

public final class PaymentTypeRequestHelper
{
    /**
     * Only DEBIT and GIFT_CARD get letters of their own; null, CREDIT and any other type fall back
     * to "B".
     */
    private static String getPaymentType(PoiCardType poiCardType)
    {
        if (poiCardType == null)
            return "B";
        switch (poiCardType)
        {
            case DEBIT:
                return "A";
            case GIFT_CARD:
                return "E";
            default:
                return "B";
        }
    }

    public static byte[] createPayload(PoiCardType poiCardType, BigDecimal amount)
    {
        UppPayloadBuilder builder = new UppPayloadBuilder();
        builder.add("0");
        String paymentType = getPaymentType(poiCardType);
        builder.add(paymentType);
        // A null amount sends "000" instead of a formatted amount.
        builder.add(amount != null ? AmountFormatter.formatAmount(amount) : "000");
        return builder.build();
    }

    /**
     * The conditional form uses flag "1" with debit letter "A". The unconditional credit form
     * below uses "0" with "B". Neither form carries an amount.
     */
    public static byte[] createConditionalDebitPayload()
    {
        final UppPayloadBuilder builder = new UppPayloadBuilder().add("1");
        builder.add(getPaymentType(PoiCardType.DEBIT));
        return builder.build();
    }

    public static byte[] createUnconditionalCreditPayload()
    {
        final UppPayloadBuilder builder = new UppPayloadBuilder().add("0");
        builder.add(getPaymentType(PoiCardType.CREDIT));
        return builder.build();
    }
}
