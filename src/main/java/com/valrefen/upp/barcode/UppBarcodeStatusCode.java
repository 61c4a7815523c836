/*
 * Maps the single status byte of a barcode reply to one of five outcomes: success with or without
 * encryption, or one of three error kinds.
 */
package com.valrefen.upp.barcode;

/**
 * Barcode Status Code
 */
public enum UppBarcodeStatusCode {

    GENERIC_ERROR((byte) 0x32),
    NO_ERROR_ENCRYPTED((byte) 0x38),
    NO_ERROR_UNENCRYPTED((byte) 0x39),
    ENCRYPTION_ERROR((byte) 0x45),
    BARCODE_DATA_READ_ERROR((byte) 0x52),
    ;

    private final byte value;

    UppBarcodeStatusCode(byte statusCode) {
        this.value = statusCode;
    }

    /**
     * Decodes by switch over the same five bytes the constants carry; any other byte, such as
     * 0x30, throws IllegalArgumentException instead of yielding a default.
     */
    public static UppBarcodeStatusCode get(byte statusTypeByte) {
        switch (statusTypeByte) {
            case 0x32:
                return GENERIC_ERROR;
            case 0x38:
                return NO_ERROR_ENCRYPTED;
            case 0x39:
                return NO_ERROR_UNENCRYPTED;
            case 0x45:
                return ENCRYPTION_ERROR;
            case 0x52:
                return BARCODE_DATA_READ_ERROR;
            default:
                throw new IllegalArgumentException("Unknown status code: " + statusTypeByte);
        }
    }

}
