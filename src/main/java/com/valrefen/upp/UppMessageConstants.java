package com.valrefen.upp;

import com.valrefen.poilib.util.ByteUtil;

/**
 * Constant values meant to represent the static message data used in {@link UppMessageId}
 */
public final class UppMessageConstants {
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    /**
     * Size for readBuffer in {@link UppInputMessageHandler}
     */
    public static final int MAX_MESSAGE_SIZE = 16 * 1024;
    public static final int EXTRA_MESSAGE_SPACE = 6; // stx, length(2 byte), message id, etx, lrc
    /**
     * 16384 - 6 = 16378 bytes of payload, after STX, the 2 length bytes, message id, ETX and LRC.
     */
    public static final int MAX_PAYLOAD_SIZE = MAX_MESSAGE_SIZE - EXTRA_MESSAGE_SPACE;

    // Constants for various messages

    /**
     * Share the real empty byte buffer, and don't wrap it since UppMessage should do that when
     * known to be required
     */
    public static final byte[] EMPTY_PAYLOAD = new byte[0];
    /**
     * When connecting to the device, send {@code "0000"}
     */
    public static final byte[] OFFLINE_CONNECT_PAYLOAD = ByteUtil.repeat((byte) '0', 4);
    /**
     * Default message payload sent in various messages
     */
    public static final byte[] DEFAULT_ONLINE_MESSAGE_PAYLOAD = ByteUtil.repeat((byte) '0', 8);
    /**
     * Soft reset payload that will COMPLETELY cancel a payment, close all open displays, and will
     * keep the line item data in the Upp device part
     */
    public static final byte[] SOFT_RESET_STOP_ACTION_PAYLOAD = new byte[]{'6'};
    /**
     * Soft reset payload that will COMPLETELY reset the Upp device, but keep the payment screen on
     * (the {@link UppMessageId#FORM_DISPLAY_REFRESH} screen)
     */
    public static final byte[] SOFT_RESET_CLEAR_LINE_ITEM_PAYLOAD = new byte[]{'8'};
    /**
     * Soft reset payload that will completely cancel a transaction in Upp, but will keep the
     * screen, line item data, and the display intact
     */
    public static final byte[] SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN = new byte[]{'9'};
    /**
     * Payload meant for {@link UppMessageId#TRANS_TYPE} for a Sale transaction
     */
    public static final byte[] TRANS_TYPE_SALE_PAYLOAD = new byte[]{(byte) '0', (byte) '1'};
    /**
     * Payload meant for {@link UppMessageId#TRANS_TYPE} for a Sale Void transaction
     */
    public static final byte[] TRANS_TYPE_SALE_VOID_PAYLOAD = new byte[]{(byte) '0', (byte) '2'};
    /**
     * Payload meant for {@link UppMessageId#TRANS_TYPE} for a Sale Return transaction
     */
    public static final byte[] TRANS_TYPE_SALE_RETURN_PAYLOAD = new byte[]{(byte) '0', (byte) '3'};
    /**
     * Payload meant for {@link UppMessageId#TRANS_TYPE} for a Sale Void Return transaction
     */
    public static final byte[] TRANS_TYPE_SALE_VOID_RETURN_PAYLOAD = new byte[]{(byte) '0',
        (byte) '4'};
    /**
     * Payload meant to represent a signature is needed in {@link UppMessageId#TERM_CONDITIONS}
     */
    public static final byte[] TERMS_AND_CONDITIONS_SIGNATURE_PAYLOAD = new byte[]{(byte) '1',
        (byte) '1'};
    /**
     * Payload meant to represent a signature is NOT needed in {@link
     * UppMessageId#TERM_CONDITIONS}
     */
    public static final byte[] TERMS_AND_CONDITIONS_NO_SIGNATURE_PAYLOAD = new byte[]{(byte) '0',
        (byte) '1'};
    /**
     * Ends with 0x1c, the field separator that fs() in UppPayloadBuilder writes.
     */
    public static final byte[] PIN_ENTRY_DEFAULT = new byte[]{'*', '*', '3', '1', (byte) 0x1c};
    /**
     * Built once when the class loads; since it is a shared array, callers must not change it.
     */
    public static final byte[] CUSTOM_TIP_PAYLOAD = new UppPayloadBuilder()
        .add((byte) '0').add((byte) '0').add((byte) '0').add((byte) '4').add((byte) '0').add(303)
        .fs()
        .add((byte) '3')
        .build();
    /**
     * Message sent to "enable" the P2PE module if allowed to do so.
     */
    public static final byte[] P2PE_ENABLE_PAYLOAD = new byte[]{'2', 'B', 'D', '4'};
    /**
     * Payload for use with {@link UppMessageId#HARDWARE_INFO_REQUEST} for the heartbeat
     */
    public static final byte[] HEARTBEAT_PAYLOAD = new byte[]{0x02, 0x78, 0x03, 0x7b};

    /**
     * Byte array to turn the barcode device on
     */
    public static final byte[] BARCODE_ON =
        new byte[]{0x30, 0x31, 0x30, 0x31};
    public static final byte[] ENABLE_VAS =
        new byte[]{'6', 0x1c, '0', '0', '1', 0x1c};
    public static final byte[] DISABLE_VAS =
        new byte[]{'6', 0x1c, '0', '0', '1', 0x1c, '0', '0', '0'};
    public static final byte[] VAS_ONLY_MODE =
        new byte[]{'6', 0x1c, '0', '0', '3', 0x1c, '0', 0x1c};
    public static final byte[] DUAL_VAS_MODE =
        new byte[]{'6', 0x1c, '0', '0', '3', 0x1c, '1', 0x1c};
    public static final byte[] PAY_ONLY_VAS_MODE =
        new byte[]{'6', 0x1c, '0', '0', '3', 0x1c, '2', 0x1c};
    public static final byte[] SINGLE_VAS_MODE =
        new byte[]{'6', 0x1c, '0', '0', '3', 0x1c, '3', 0x1c};
    public static final byte[] READ_VAS_DATA =
        new byte[]{'6', 0x1c, '0', '1', '3', 0x1c};
    public static final byte[] CLEAR_MERCHANT_LIST_RBA = new byte[]{'6', 0x1C, '0', '5', '5', 0x1C};
    public static final byte[] CLEAR_MERCHANT_LIST_UPP = new byte[]{'6', 0x1C, '5', '0', '0', 0x1C};
}
