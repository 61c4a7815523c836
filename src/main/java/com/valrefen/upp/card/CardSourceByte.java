/*
 * Maps the one-byte ASCII card source code to a constant and back, and reduces each source to a
 * short entry-mode string. get and getAsciiValue are inverses over the twelve listed bytes; case
 * matters, so 'c' and 'C' are different sources.
 */
package com.valrefen.upp.card;

/**
 * Card Input Data Field
 */
public enum CardSourceByte {
    CONTACTLESS_READER((byte) 'C'),
    EMV_CONTACTLESS((byte) 'E'),
    MANUAL_ENTRY((byte) 'H'),
    MSR((byte) 'M'),
    QUICK_CHIP((byte) 'Q'),
    SMART_CARD_OR_EMV((byte) 'S'),
    WIC_CARD((byte) 'W'),
    COUPON_CARD((byte) 'c'),
    MOBILE((byte) 'm'),
    
    INVALID((byte) '?'),
    
    LANGUAGE_SELECTION((byte) 'L'),
    MSR_OR_SCR_READ_FAILED_IN_COMBO_READER((byte) 'Z'),
    ;

    /**
     * Any byte outside the twelve listed ones throws IllegalArgumentException; there is no
     * fallback constant, INVALID being the decoded '?' byte.
     */
    public static CardSourceByte get(byte value) {
        switch (value) {
            case 'C':
                return CONTACTLESS_READER;
            case 'E':
                return EMV_CONTACTLESS;
            case 'H':
                return MANUAL_ENTRY;
            case 'M':
                return MSR;
            case 'Q':
                return QUICK_CHIP;
            case 'S':
                return SMART_CARD_OR_EMV;
            case 'W':
                return WIC_CARD;
            case 'Z':
                return MSR_OR_SCR_READ_FAILED_IN_COMBO_READER;
            case 'c':
                return COUPON_CARD;
            case 'm':
                return MOBILE;
            case '?':
                return INVALID;
            case 'L':
                return LANGUAGE_SELECTION;
            default:
                throw new IllegalArgumentException("Unknown byte source type: " + value);
        }
    }

    private final byte value;

    CardSourceByte(byte value) {
        this.value = value;
    }

    public byte getAsciiValue() {
        return value;
    }

    public String getAsEntryModeString() {
        switch (this) {
            case MANUAL_ENTRY:
                return "keyed";
            case QUICK_CHIP:
            case SMART_CARD_OR_EMV:
                return "icc";
            case EMV_CONTACTLESS:
                return "ricc";
            //TODO: figure out if Mobile should be rfid
            case MOBILE:
            case CONTACTLESS_READER:
                return "rfid";
            // Every constant not named above, including MSR, WIC_CARD, COUPON_CARD, INVALID,
            // LANGUAGE_SELECTION and MSR_OR_SCR_READ_FAILED_IN_COMBO_READER, lands here and
            // reports "swiped".
            default:
                return "swiped";
        }
    }
}
