/*
 * Wraps a string whose toString always returns a fixed mask, so string concatenation shows the
 * mask while getValue returns the real text. The two Simple XML converters read it the same way
 * but differ on writing: one writes the real value, the other writes the mask.
 */
package com.valrefen.network.freeway;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class MaskedString {

    private final String mValue;

    private final static String MASKED_VALUE = "********";


    public MaskedString(CharSequence value) {
        // A null CharSequence throws NullPointerException here, while the String overload accepts
        // null.
        mValue = value.toString();
    }

    public MaskedString(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    public boolean valueIsNullOrEmpty() {
        return mValue == null || mValue.isEmpty();
    }

    @Override
    public String toString() {
        return MASKED_VALUE;
    }

    static class RawMaskedStringConverter implements Converter<MaskedString> {

        @Override
        public MaskedString read(InputNode node) throws Exception {
            return new MaskedString(node.getValue());
        }

        @Override
        public void write(OutputNode node, MaskedString string) {
            node.setValue(string.getValue());
        }
    }

    static class MaskedStringConverter implements Converter<MaskedString> {

        @Override
        public MaskedString read(InputNode node) throws Exception {
            return new MaskedString(node.getValue());
        }

        @Override
        public void write(OutputNode node, MaskedString string) {
            // The real value is dropped, so output from this converter cannot be read back into
            // the original value.
            node.setValue(MASKED_VALUE);
        }
    }
}
