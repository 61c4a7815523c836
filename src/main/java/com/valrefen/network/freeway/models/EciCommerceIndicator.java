/*
 * Enum of commerce indicators sent with ECI requests, each tied to the lowercase text used in the
 * XML. toString returns that text. The nested converter lets Simple XML map text to a constant
 * when reading and write a constant back through toString. Reading gives DEFAULT for missing text
 * and null for unrecognised text.
 */
package com.valrefen.network.freeway.models;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Commerce Indicator to submit with ECI requests
 */
@AllArgsConstructor
public enum EciCommerceIndicator {
    DEFAULT("default"),
    MAIL_TELE_ORDER("moto"),
    RECURRING("recurring"),
    INTERNET("internet"),
    RETAIL("retail");

    /**
     * Wire text for the constant, set by the Lombok-generated constructor from each constant's
     * argument.
     */
    private final String mRequestValue;

    @Override
    public String toString() {
        return mRequestValue;
    }

    /**
     * An instance method, so it needs some constant to be called on. It returns DEFAULT whichever
     * constant that is.
     */
    public EciCommerceIndicator getDefault() {
        return DEFAULT;
    }

    @NoArgsConstructor
    public static class EciCommerceIndicatorConverter implements Converter<EciCommerceIndicator> {

        @Override
        public EciCommerceIndicator read(InputNode node) throws Exception {
            // Read the value of the current node rather than moving on with node.getNext().
            final String value = node.getValue();
            // A missing value and "default" give DEFAULT; unknown values give null.
            if (value == null) {
                return DEFAULT;
            }
            // Matching is exact and case-sensitive, so "Retail" falls to the default branch and
            // gives null.
            switch (value) {
                case "default":
                    return DEFAULT;
                case "retail":
                    return RETAIL;
                case "moto":
                    return MAIL_TELE_ORDER;
                case "internet":
                    return INTERNET;
                case "recurring":
                    return RECURRING;
                default:
                    return null;
            }
        }

        @Override
        public void write(OutputNode node, EciCommerceIndicator value) throws Exception {
            // value must be non-null, since toString is called on it directly.
            node.setValue(value.toString());
        }
    }
}
