package com.ingenicojp.pos;

/**
 * Stand-in for the Ingenico Japan POS SDK's data tags (vendor SDK, not served by any registry):
 * the tag of one tag-length-value record in a Lane5000 frame.
 */
public enum Tag {
    Amount(0x01), SlipNumber(0x02), ResultCode(0x03), ResultCodeExtended(0x04), ApprovalCode(0x05),
    CardCompanyName(0x06), NotificationType(0x07), RequireSignature(0x08), PrintData(0x09), ReportType(0x0A);

    private final int value;

    Tag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Tag of(int value) {
        for (Tag t : values()) if (t.value == value) return t;
        return null;
    }
}
