/*
 * Maps the encMode values to lowercase XML text and back. The converter reads by upper-casing the
 * node text before valueOf and writes through toString, so the two directions stay symmetric.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Enum for the {@link PosData} encMode field.
 */
public enum PosEncryptionMode {
    TDES, AES, ONGUARD, ROAM, RSA;

    @Override
    public String toString() {
        return name().toLowerCase();
    }

    /**
     * PosEncryptionMode converter used for simple-xml serialization/deserialization.
     */
    public static class PosEncryptionModeConverter implements Converter<PosEncryptionMode> {

        @Override
        public PosEncryptionMode read(final InputNode value) throws Exception {
            // Matching ignores case, so "Aes" becomes AES; text that matches no constant makes
            // valueOf throw IllegalArgumentException.
            return PosEncryptionMode.valueOf(value.getValue().toUpperCase());
        }

        @Override
        public void write(final OutputNode node, final PosEncryptionMode value) throws Exception {
            node.setValue(value.toString());
        }
    }
}
