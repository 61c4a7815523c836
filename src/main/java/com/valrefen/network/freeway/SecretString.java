/*
 * Wraps a sensitive string so that toString always shows a fixed mask. The two Simple XML
 * converters choose between writing the mask and writing the raw value.
 */
package com.valrefen.network.freeway;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class SecretString {
    static final String MASKED_VALUE = "********";
    private String mValue;

    /**
     * Needs a non-null argument; a literal null resolves to the String constructor, since String
     * is the more specific type.
     */
    public SecretString(CharSequence charSequence) {
        mValue = charSequence.toString();
    }

    public SecretString(String mValue) {
        this.mValue = mValue;
    }

    String getRawValue() {
        return mValue;
    }

    /**
     * Overwrites the raw value for good; getRawValue then returns the mask.
     */
    void replaceRawWithMasked() {
        mValue = MASKED_VALUE;
    }

    public boolean valueIsNullOrEmpty() {
        return (mValue == null) || (mValue.isEmpty());
    }

    @Override
    public String toString() {
        return MASKED_VALUE;
    }

    /**
     * Writes only the mask and reads back null, so a value written this way cannot be restored
     * from XML.
     */
    static class SecretStringConverter implements Converter<SecretString> {
        @Override
        public SecretString read(InputNode node) throws Exception {
            return null;
        }

        @Override
        public void write(OutputNode node, SecretString value) throws Exception {
            node.setValue(MASKED_VALUE);
        }
    }

    /**
     * Writes the raw value and reads it back into a new SecretString, so values survive an XML
     * round trip.
     */
    static class RawSecretStringConverter implements Converter<SecretString> {
        @Override
        public SecretString read(InputNode node) throws Exception {
            return new SecretString(node.getValue());
        }

        @Override
        public void write(OutputNode node, SecretString value) throws Exception {
            node.setValue(value.getRawValue());
        }
    }
}
