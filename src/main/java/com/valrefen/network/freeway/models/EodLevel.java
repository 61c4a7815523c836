/*
 * End-of-day level enum whose constants carry the one-letter codes T, S and P, which toString
 * returns. The nested converter parses those codes back to constants and writes a constant as its
 * code, so the three levels round-trip through XML.
 */
package com.valrefen.network.freeway.models;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

@AllArgsConstructor
public enum EodLevel {
    TERMINAL("T"),
    STORE("S"),
    PROPERTY("P");

    private final String value;

    @Override
    public String toString() {
        return this.value;
    }

    @NoArgsConstructor
    public static class EodLevelTypeConverter implements Converter<EodLevel> {

        @Override
        public EodLevel read(InputNode node) throws Exception {
            // Read the value of the current node rather than moving on with node.getNext().
            final String value = node.getValue();
            // A switch on a null String throws NullPointerException, so an element with no text
            // fails here. Any other unknown code returns null.
            switch (value) {
                case "T": return TERMINAL;
                case "S": return STORE;
                case "P": return PROPERTY;
                default: return null;
            }
        }

        @Override
        public void write(OutputNode node, EodLevel value) throws Exception {
            // value must be non-null, since toString is called on it directly.
            node.setValue(value.toString());
        }
    }
}
