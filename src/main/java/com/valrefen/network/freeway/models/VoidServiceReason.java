/*
 * Lists the reasons a void request may give, each tied to the short text sent on the wire. A
 * Simple XML converter translates between that text and the constants. Writing uses toString,
 * reading switches on the text, and any unrecognized text falls back to CANCEL.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public enum VoidServiceReason {
    CANCEL("cancel"),
    ERROR("error"),
    LATE_RESPONSE("latersp"),
    BAD_MAC_ADDRESS("badmac"),
    CHIP_DECLINED("chipaac");

    private final String mRequestValue;

    VoidServiceReason(String requestValue) {
        mRequestValue = requestValue;
    }

    /**
     * Returns the wire text rather than the constant name; for example, LATE_RESPONSE gives
     * latersp. The converter's write relies on this.
     */
    @Override
    public String toString() {
        return mRequestValue;
    }

    public static class VoidServiceReasonConverter implements Converter<VoidServiceReason> {
        @Override
        public VoidServiceReason read(InputNode node) throws Exception {
            String read = node.getValue();
            // A null node value makes this string switch throw a NullPointerException before any
            // case is tried.
            switch (read) {
                case "cancel":
                    return VoidServiceReason.CANCEL;
                case "error":
                    return VoidServiceReason.ERROR;
                case "latersp":
                    return VoidServiceReason.LATE_RESPONSE;
                case "badmac":
                    return VoidServiceReason.BAD_MAC_ADDRESS;
                case "chipaac":
                    return VoidServiceReason.CHIP_DECLINED;
                default:
                    return VoidServiceReason.getDefault();
            }
        }

        @Override
        public void write(OutputNode node, VoidServiceReason value) throws Exception {
            node.setValue(value.toString());
        }
    }

    public static VoidServiceReason getDefault() {
        return VoidServiceReason.CANCEL;
    }
}
