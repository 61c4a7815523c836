/*
 * Builds UPP variable read and write messages. Overloads taking KnownVariableId forward its short
 * ID to the short versions, which wrap a UppPayloadBuilder payload in a message with the
 * VARIABLE_READ or VARIABLE_WRITE ID.
 */
package com.valrefen.upp.variable;

import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

public final class VariableRequestHelper {
    public static UppMessage createVariableReadMessage(KnownVariableId varId) {
        return createVariableReadMessage(varId.getId());
    }

    /**
     * Writes without an explicit flag always request an acknowledgement.
     */
    public static UppMessage createVariableWriteMessage(KnownVariableId varId, String data) {
        return createVariableWriteMessage(varId.getId(), data, true);
    }

    public static UppMessage createVariableWriteMessage(KnownVariableId varId, String data, boolean needsAck) {
        return createVariableWriteMessage(varId.getId(), data, needsAck);
    }

    public static UppMessage createVariableReadMessage(short varId) {
        return new UppMessage(UppMessageId.VARIABLE_READ, createVariableReadPayload(varId));
    }

    public static UppMessage createVariableWriteMessage(short varId, String data, boolean needsAck) {
        return new UppMessage(UppMessageId.VARIABLE_WRITE, createVariableWritePayload(varId, data, needsAck));
    }

    /**
     * A read payload holds only the ID, added with a width of 8.
     */
    private static byte[] createVariableReadPayload(short varId) {
        return new UppPayloadBuilder()
                .add(varId, 8)
                .build();
    }

    /**
     * The payload starts with one flag character, "1" when an acknowledgement is wanted and "9"
     * otherwise, followed by the ID with a width of 7 and then the data text.
     */
    private static byte[] createVariableWritePayload(short varId, String data, boolean autoAck) {
        return new UppPayloadBuilder()
                // Apply the needs ACK command
                .add(autoAck ? "1" : "9")

                // Write the variable id
                .add(varId, 7)

                // Add the data
                .add(data)

                // Build the message
                .build();
    }
}
