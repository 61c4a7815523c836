package com.valrefen.network.freeway.models;

import lombok.AllArgsConstructor;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Promo Service Action Enum.
 */
@AllArgsConstructor
public enum PromoServiceAction {

    /** Lookup action. */
    LOOKUP("lookup"),

    /** Validate action. */
    VALIDATE("validate"),

    /** A blank value action. Not a normal value and should not be used in a request. */
    BLANK("");

    /** Request value. */
    private final String mRequestValue;

    /**
     * Serialization writes mRequestValue, not the constant name, so BLANK is written as an empty
     * element.
     */
    @Override
    public String toString() {
        return mRequestValue;
    }

    /**
     * PromoServiceAction converter used for simple-xml serialization/deserialization.
     */
    public static class PromoServiceActionConverter implements Converter<PromoServiceAction> {

        @Override
        public PromoServiceAction read(final InputNode value) throws Exception {
            // The match is exact and case-sensitive: "LOOKUP" or any unknown text maps to BLANK
            // instead of throwing.
            switch (value.getValue()) {
                // These case labels must match the request values given to the constants above.
                case "lookup":
                    return LOOKUP;
                case "validate":
                    return VALIDATE;
                default:
                    return BLANK;
            }
        }

        @Override
        public void write(final OutputNode node, final PromoServiceAction value) throws Exception {
            node.setValue(value.toString());
        }
    } // end PromoServiceActionConverter
}
