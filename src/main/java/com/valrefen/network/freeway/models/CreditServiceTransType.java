/*
 * Lists the kinds of credit transaction and converts them to and from lowercase XML text through a
 * Simple XML Converter whose read upper-cases the text before looking up the constant.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * This is the type of credit transaction we are creating.
 */
public enum CreditServiceTransType
{

    RETURN,
    PAYMENT,
    ISSUE,
    RELOAD,
    ACTIVATE;

    @Override
    public String toString()
    {
        // Lowercases the constant name, so PAYMENT is written as payment; the converter's write
        // relies on this.
        return this.name().toLowerCase();
    }

    public static CreditServiceTransType getDefault()
    {
        // RETURN is the value CreditRequestData's no-argument constructor fills in.
        return RETURN;
    }
    public static class CreditServiceTransTypeConverter implements Converter<CreditServiceTransType>{
        @Override
        public CreditServiceTransType read(InputNode node) throws Exception {
            // Any casing is accepted, so Reload becomes RELOAD; text that matches no constant
            // makes valueOf throw IllegalArgumentException.
            return CreditServiceTransType.valueOf(node.getValue().toUpperCase());
        }

        @Override
        public void write(OutputNode node, CreditServiceTransType value) throws Exception {
            node.setValue(value.toString());
        }
    }
}
