/*
 * Decodes the one-byte ASCII exit type of a card read into a constant and sorts the outcomes into
 * recoverable and unrecoverable failures. The two groups share no constant, and GOOD_READ,
 * CANCELLED and BUTTON_PRESSED belong to neither, so both predicates return false for them. Code
 * that branches only on the predicates therefore needs a separate path for those three.
 */
package com.valrefen.upp.card;

/**
 * Read Exit Type byte values
 */
public enum ReadExitTypeByte {

    GOOD_READ((byte) '0'),
    BAD_READ((byte) '1'),
    CANCELLED((byte) '2'),

    BUTTON_PRESSED((byte) '3'),

    CLESS_BRAND_TRANS_LIMIT_EXCEEDED((byte) '4'),
    MAX_CLESS_TRANS_LIMIT_EXCEEDED((byte) '5'),
    INVALID_PROMPT((byte) '6'),
    ENCRYPTION_FAILED((byte) '7'),
    BAD_KEY_CARD((byte) '8'),
    BAD_FORMAT_OR_NOT_ALLOWED((byte) '9'),

    APPLICATION_BLOCKED((byte) 'B'),
    INVALID_FORM((byte) 'F'),
    INTERFACE_SWITCH_REQUESTED((byte) 'I'),
    BAD_AID((byte) 'N'),
    READER_DISABLED((byte) 'R'),

    CARD_BLOCKED((byte) 'X'),
    ;

    /**
     * Only digits '0' to '9' and uppercase 'B', 'F', 'I', 'N', 'R', 'X' decode; anything else,
     * lowercase letters included, throws IllegalArgumentException after the switch.
     */
    public static ReadExitTypeByte get(byte exitType) {
        switch (exitType) {
            case '0':
                return GOOD_READ;
            case '1':
                return BAD_READ;
            case '2':
                return CANCELLED;
            case '3':
                return BUTTON_PRESSED;
            case '4':
                return CLESS_BRAND_TRANS_LIMIT_EXCEEDED;
            case '5':
                return MAX_CLESS_TRANS_LIMIT_EXCEEDED;
            case '6':
                return INVALID_PROMPT;
            case '7':
                return ENCRYPTION_FAILED;
            case '8':
                return BAD_KEY_CARD;
            case '9':
                return BAD_FORMAT_OR_NOT_ALLOWED;
            case 'B':
                return APPLICATION_BLOCKED;
            case 'F':
                return INVALID_FORM;
            case 'I':
                return INTERFACE_SWITCH_REQUESTED;
            case 'N':
                return BAD_AID;
            case 'R':
                return READER_DISABLED;
            case 'X':
                return CARD_BLOCKED;
        }

        throw new IllegalArgumentException("Unknown exit type: " + exitType);
    }

    /**
     * True for seven outcomes, e.g. BAD_READ or CARD_BLOCKED; every other constant, including the
     * six unrecoverable ones, returns false.
     */
    public boolean isRecoverableBadRead() {
        switch (this) {
            case BAD_READ:
            case CLESS_BRAND_TRANS_LIMIT_EXCEEDED:
            case MAX_CLESS_TRANS_LIMIT_EXCEEDED:
            case APPLICATION_BLOCKED:
            case INTERFACE_SWITCH_REQUESTED:
            case BAD_KEY_CARD:
            case CARD_BLOCKED:
                return true;
        }

        return false;
    }

    /**
     * True for the six outcomes listed; BAD_READ, for instance, is recoverable and so returns
     * false here.
     */
    public boolean isUnrecoverableBadRead() {
        switch (this) {
            case INVALID_PROMPT:
            case INVALID_FORM:
            case ENCRYPTION_FAILED:
            case BAD_FORMAT_OR_NOT_ALLOWED:
            case READER_DISABLED:
            case BAD_AID:
                return true;
        }

        return false;
    }

    private final byte value;

    ReadExitTypeByte(byte value) {
        this.value = value;
    }

    /**
     * Returns the same byte that get maps back to this constant.
     */
    public byte getValue() {
        return value;
    }

}
