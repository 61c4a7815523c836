/*
 * Lists authorization types, each holding the text it sends in a request. toString returns that
 * text, and the nested converter maps incoming text back to a constant.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public enum AuthType {
    NORMAL(""), VERBAL("verbal"), FORCED("forced"), ADJUSTMENT("adjustment"), REAUTH("reauth"), OFFLINE("offline");

    private final String mRequestValue;

    AuthType(String requestValue) {
        this.mRequestValue = requestValue;
    }

    /**
     * An instance method that returns NORMAL whichever constant it is called on.
     */
    public AuthType getDefault() {
        return NORMAL;
    }

    @Override
    public String toString() {
        return mRequestValue;
    }

    public static class AuthTypeConverter implements Converter<AuthType> {

        @Override
        public AuthType read(InputNode node) throws Exception {
            switch (node.getValue()) {
                case "verbal":
                    return VERBAL;
                case "forced":
                    return FORCED;
                case "adjustment":
                    return ADJUSTMENT;
                case "reauth":
                    return REAUTH;
                case "offline":
                    return OFFLINE;
                default:
                    // Any text other than the five named values maps to NORMAL, so this read never
                    // returns null, unlike AuthServiceTransType's converter.
                    return NORMAL;
            }
        }

        @Override
        public void write(OutputNode node, AuthType value) throws Exception {
            // Writes the request value from the constructor, for example REAUTH writes "reauth".
            node.setValue(value.toString());
        }
    }
}
