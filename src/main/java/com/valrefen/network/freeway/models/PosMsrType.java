/*
 * Maps magnetic reader types to lowercase XML text and back. Read upper-cases the node text before
 * valueOf, and write emits toString, so a written value reads back as the same constant.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * MSR type enum.
 */
public enum PosMsrType {
    IDTECHKB, IDTECHHID, INGENICO, CASTLESTECH, PANASONIC;

    @Override
    public String toString() {
        return name().toLowerCase();
    }

    /**
     * PosMsrType converter used for simple-xml serialization/deserialization.
     */
    public static class PosMsrTypeConverter implements Converter<PosMsrType> {

        @Override
        public PosMsrType read(final InputNode value) throws Exception {
            // Text that matches no constant, such as "ingenico2", makes valueOf throw
            // IllegalArgumentException.
            return PosMsrType.valueOf(value.getValue().toUpperCase());
        }

        @Override
        public void write(final OutputNode node, final PosMsrType value) throws Exception {
            node.setValue(value.toString());
        }
    }
}
