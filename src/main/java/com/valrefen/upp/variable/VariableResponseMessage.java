/*
 * Parses the reply to a variable read or write message into its status, variable ID and optional
 * data. All of these are fixed when the object is built and exposed through getters and a toString
 * summary.
 */
package com.valrefen.upp.variable;

import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;

import java.util.Locale;

public final class VariableResponseMessage {
    private static final String READ_PREFIX = "READ";
    private static final String WRITE_PREFIX = "WRITE";

    /**
     * Fields are read in order from the message bytes: one status byte, one skipped byte, the ID
     * via readShort(6), then whatever remains as data. Any message ID other than VARIABLE_READ or
     * VARIABLE_WRITE is rejected.
     */
    public VariableResponseMessage(UppMessage rawMessage) {
        if (rawMessage.getId().equals(UppMessageId.VARIABLE_READ)) {
            this.isRead = true;
        } else if (rawMessage.getId().equals(UppMessageId.VARIABLE_WRITE)) {
            this.isRead = false;
        } else {
            throw new IllegalArgumentException("Message is not a variable message!");
        }

        ImmutableByteBuffer messageData = rawMessage.getData();
        ByteScanner scanner = new ByteScanner(messageData, UppConstants.UPP_CHARSET);

        // Start with the status code
        this.status = VariableMessageStatus.getStatus(scanner.readByte());

        // Skip the byte that follows the status code
        scanner.skipBytes(1);

        // Get the variable ID from the message
        this.id = scanner.readShort(6);

        // Data stays null when the scanner has nothing left after the ID.
        this.data = !scanner.hasReadAll() ? scanner.readRestAsBuffer() : null;
    }

    public short getId() {
        return this.id;
    }

    public ImmutableByteBuffer getDataBuffer() {
        return this.data;
    }

    public VariableMessageStatus getStatus() {
        return this.status;
    }

    public String getDataAsString() {
        // Absent data reads as an empty string, so toString shows an empty value rather than null.
        return this.data != null ? this.data.parseAsString(UppConstants.UPP_CHARSET) : "";
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatted ID digits independent of the default locale.
        return String.format(Locale.US, "%s: Id: %d, Status: %s, Value: %s",
                this.isRead ? READ_PREFIX : WRITE_PREFIX,
                this.getId(),
                this.getStatus().name(),
                this.getDataAsString());
    }

    private final boolean isRead;
    private final VariableMessageStatus status;
    private final short id;
    private final ImmutableByteBuffer data;
}
