/*
 * Maps each CVV indicator to the single-digit code used in requests and converts between that code
 * and the constant through a Simple XML Converter.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public enum CvvCodeIndicatorType
{
    NOT_PROVIDED("0"),
    PROVIDED("1"),
    ILLEGIBLE("2"),
    MISSING_FROM_CARD("3");

    private final String mRequestValue;

    CvvCodeIndicatorType(final String requestValue)
    {
        mRequestValue = requestValue;
    }

    /**
     * Returns the request code rather than the constant name, so PROVIDED prints as 1; the
     * converter's write relies on this.
     */
    @Override
    public String toString()
    {
        return mRequestValue;
    }

    public static class CvvCodeIndicatorTypeConverter implements Converter<CvvCodeIndicatorType> {

        @Override
        public CvvCodeIndicatorType read(InputNode node) throws Exception {

            // Matching is exact, so text such as 1 with a surrounding space matches no case.
            final String value = node.getValue();
            switch (value) {
                case "0":
                    return NOT_PROVIDED;
                case "1":
                    return PROVIDED;
                case "2":
                    return ILLEGIBLE;
                case "3":
                    return MISSING_FROM_CARD;
            }

            // Text matching none of the four codes yields null rather than an exception, leaving
            // the field being read null.
            return null;
        }

        @Override
        public void write(OutputNode node, CvvCodeIndicatorType value) throws Exception {
            node.setValue(value.toString());
        }
    }
}
