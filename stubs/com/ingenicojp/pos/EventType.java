package com.ingenicojp.pos;

/**
 * Stand-in for the Ingenico Japan POS SDK's event types (vendor SDK, not served by any registry):
 * the event of a Lane5000 frame (bytes 7-8 of the frame, see me.torvilix.epos.hardware.jap.CmdUtils).
 */
public enum EventType {
    NOTIFICATION(0x0010), PRINT(0x0020), AUTHORIZE_SALES(0x0101), AUTHORIZE_REFUND(0x0102),
    REPRINT_TRANSACTION(0x0103), GET_REPORT(0x0104), CANCEL(0x0105);

    private final int value;

    EventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static EventType of(int value) {
        for (EventType e : values()) if (e.value == value) return e;
        return null;
    }
}
