/*
 * Maps each UPP message kind to the bytes that identify it in a frame, and back. The constructor
 * builds the bytes once from the code. writeIdBytes puts them into an outgoing frame,
 * getLrcCheckValue gives their share of the LRC, and getId recognises an id in a received buffer.
 * All three work from the same bytes, so the written id and its LRC share always match.
 */
package com.valrefen.upp;

/**
 * The UPP message ids. On the wire a message id is two ASCII digits followed by a '.', right
 * after the STX byte (for example "07." for a unit data request); the heartbeat is the single
 * byte 'x'.
 */
public enum UppMessageId {
    OFFLINE("00"),
    SET_PAYMENT_REQ("04"),
    UNIT_DATA_REQUEST("07"),
    HEALTH_CHECK("08"),
    STATUS("11"),
    AMOUNT("13"),
    TRANS_TYPE("14"),
    SOFT_RESET("15"),
    CLESS_MODE("16"),
    CARD_STATUS("19"),
    SIGNATURE("20"),
    TERMS_AND_COND("25"),
    NUM_INPUT("21"),
    CARD_READ("23"),
    FORM_ENTRY("24"),
    VARIABLE_WRITE("28"),
    VARIABLE_READ("29"),
    PIN_ENTRY("31"),
    EMV_MESSAGE("33"),
    SAVE_RESTORE_STATE("34"),
    ENC_READ("41"),
    VAS("42"),
    CONFIG_WRITE("60"),
    CONFIG_READ("61"),
    FILE_WRITE("62"),
    FIND_FILE("63"),
    FILE_DELETE("64"),
    GET_FILE_CONTENTS("65"),
    UPDATE_FORM("70"),
    MAC_CALC("76"),
    P2PE_ENABLE("77"),
    SET_SESSION_KEY("79"),
    BARCODE_SET("94"),
    BARCODE_GET("95"),
    REBOOT("97"),
    HEARTBEAT("x");

    /**
     * Either three bytes (two digits and '.') or the one heartbeat byte; the constructor allows no
     * other length.
     */
    private final byte[] idBytes;

    UppMessageId(String code) {
        this.idBytes = code.length() == 1 ? new byte[]{(byte) code.charAt(0)}
                : new byte[]{(byte) code.charAt(0), (byte) code.charAt(1), (byte) '.'};
    }

    /**
     * XOR of the id bytes, the part of the frame LRC that the id adds.
     */
    public byte getLrcCheckValue() {
        // Example: for "07." the XOR is 0x30 ^ 0x37 ^ 0x2E = 0x29.
        byte lrc = 0;
        for (byte b : idBytes) {
            lrc ^= b;
        }
        return lrc;
    }

    /**
     * Writes the id bytes into the buffer at the offset.
     *
     * @return the offset just past the id
     */
    public int writeIdBytes(byte[] buffer, int offset) {
        // The caller must leave room for three bytes, or one for the heartbeat, or arraycopy
        // throws IndexOutOfBoundsException.
        System.arraycopy(idBytes, 0, buffer, offset, idBytes.length);
        return offset + idBytes.length;
    }

    /**
     * The id whose bytes stand at the offset, or null when none matches.
     */
    public static UppMessageId getId(byte[] array, int offset) {
        // Scans values in declaration order and returns the first match; all codes are distinct,
        // so the order never changes the result.
        for (UppMessageId id : values()) {
            byte[] idBytes = id.idBytes;
            // The length check comes first, so a short tail of the buffer yields no match instead
            // of reading past its end. For example, two bytes left when a three-byte id is tried
            // gives no match. A lone 'x' needs only one byte.
            if (offset + idBytes.length <= array.length && array[offset] == idBytes[0]
                    && (idBytes.length == 1 || (array[offset + 1] == idBytes[1] && array[offset + 2] == idBytes[2]))) {
                return id;
            }
        }
        return null;
    }
}
