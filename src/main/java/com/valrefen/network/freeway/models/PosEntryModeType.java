package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Enum for the {@link PosData} entryMode field.
 */
public enum PosEntryModeType {
    /**
     * Constant names must stay upper-case forms of the wire values, because read() upper-cases the
     * text and write() lower-cases the name; for example "ricc" becomes RICC and is written back
     * as "ricc".
     */
    KEYED, SWIPED, RFID, ICC, RICC, SCANNED;

    @Override
    public String toString() {
        return name().toLowerCase();
    }

    /**
     * Return the default POS entry mode type which is SWIPED.
     * @return SWIPED PosEntryModeType value
     */
    public static PosEntryModeType getDefault() {
        // SWIPED is used as the default value.
        return SWIPED;
    }

    /**
     * PosEntryModeType converter used for simple-xml serialization/deserialization.
     */
    public static class PosEntryModeTypeConverter implements Converter<PosEntryModeType> {

        @Override
        public PosEntryModeType read(final InputNode value) throws Exception {
            // valueOf throws IllegalArgumentException for text that matches no constant, so
            // unknown entry modes fail instead of falling back to getDefault().
            return PosEntryModeType.valueOf(value.getValue().toUpperCase());
        }

        @Override
        public void write(final OutputNode node, final PosEntryModeType value) throws Exception {
            node.setValue(value.toString());
        }
    }
}
