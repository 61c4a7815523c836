/*
 * Names the industry classification of a transaction and pairs each constant with the lowercase
 * token written to and read from XML. The nested converter reads by matching that token and writes
 * through toString, so both directions stay tied to the same strings.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Classification for industry types
 */
public enum IndustryDataType {
    /**
     * No industry data type
     */
    NONE("none"),
    /**
     * Lodging / Hotel
     */
    HOTEL("hotel"),
    /**
     * Auto rental
     */
    AUTO_RENTAL("autorental"),
    /**
     * Medical / Healthcare
     */
    HEALTHCARE("healthcare"),;

    /**
     * Token emitted by toString and matched by the converter's read switch.
     */
    private final String mRequestValue;

    IndustryDataType(String requestValue) {
        mRequestValue = requestValue;
    }

    @Override
    public String toString() {
        return mRequestValue;
    }

    public static IndustryDataType getDefault() {
        return NONE;
    }

    public static class IndustryDataTypeConverter implements Converter<IndustryDataType> {
        @Override
        public IndustryDataType read(InputNode node) throws Exception {
            switch (node.getValue()) {
                case "none":
                    return NONE;
                case "hotel":
                    return HOTEL;
                case "autorental":
                    return AUTO_RENTAL;
                case "healthcare":
                    return HEALTHCARE;
            }
            // An unknown token gives null rather than an exception, so callers see a missing
            // value.
            return null;
        }

        @Override
        public void write(OutputNode node, IndustryDataType value) throws Exception {
            node.setValue(value.toString());
        }
    }
}
