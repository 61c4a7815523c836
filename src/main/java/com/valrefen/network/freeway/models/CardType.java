/*
 * Enumerates the card types a request can carry, pairing each with the short text written to XML,
 * and supplies a Simple XML converter between that text and the constants. toString returns the
 * request text, and the converter's write relies on it. The converter's read maps text back
 * through an explicit switch.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Card type, written to requests as its request value.
 */
public enum CardType {
    CREDIT("credit"),
    DEBIT( "debit"),
    TOKEN( "token"),
    CASH( "cash"),
    STORED_VALUE( "sv"),
    MOBILE("mobile"),
    MONIKER( "moniker"),
    GIFT_CARD("gc"),
    EBT_FOOD("ebtfood"),
    EBT_CASH("ebtcash"),
    FREEDOM_QR( "freedomqr" ); //scanned QR Token.

    /**
     * Holds the text sent in requests, which differs from the constant name for several types; for
     * example, GIFT_CARD is "gc" and STORED_VALUE is "sv".
     */
    private final String mRequestValue;

    CardType(String requestVal) {
        mRequestValue = requestVal;
    }

    /**
     * Get the request value
     * @return the request value
     */
    @Override
    public String toString() {
        return mRequestValue;
    }

    /**
     * Returns CREDIT as the fallback card type for callers that ask for the default.
     */
    public static CardType getDefault() { return CREDIT; }

    public static class CardTypeConverter implements Converter<CardType> {
        @Override
        public CardType read(InputNode node) throws Exception {
            CardType ct = null;

            String value = node.getValue();
            // Matching is exact and case-sensitive, and the switch has no default case. Text not
            // listed here, such as "Credit", leaves ct null, so the method returns null rather
            // than throwing.
            switch( value ) {
                case "credit":
                    ct = CardType.CREDIT;
                    break;
                case "debit":
                    ct = CardType.DEBIT;
                    break;
                case "token":
                    ct = CardType.TOKEN;
                    break;
                case "cash":
                    ct = CardType.CASH;
                    break;
                // Reading accepts "storedvalue" as well as "sv", the value that writing
                // STORED_VALUE emits.
                case "sv":
                case "storedvalue":
                    ct = CardType.STORED_VALUE;
                    break;
                case "mobile":
                    ct = CardType.MOBILE;
                    break;
                case "moniker":
                    ct = CardType.MONIKER;
                    break;
                case "gc":
                    ct = GIFT_CARD;
                    break;
                case "ebtfood":
                    ct = EBT_FOOD;
                    break;
                case "ebtcash":
                    ct = EBT_CASH;
                    break;
                case "freedomqr":
                    ct = FREEDOM_QR;
                    break;
            }

            return ct;
        }

        @Override
        public void write(OutputNode node, CardType value) throws Exception {
            // Writes the same text that toString gives, so STORED_VALUE goes out as "sv", which
            // read maps back to STORED_VALUE.
            node.setValue( value.toString() );
        }
    }
}
