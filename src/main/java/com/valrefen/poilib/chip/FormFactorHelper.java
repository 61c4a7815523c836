package com.valrefen.poilib.chip;

import com.valrefen.poilib.CardBrand;
import com.valrefen.poilib.FormFactorCapabilities;

/**
 * Stateless helper that maps a card's chip tags to a FormFactorCapabilities triple. Each brand
 * reads a different tag, and every branch falls back to (true, false, false) or to the caller's
 * mobile flag when the data is absent or too short.
 */
public final class FormFactorHelper {
    private FormFactorHelper() {
        // Static helper class
    }

    /**
     * Infers the form factor of a given card.
     * @param cardTagHolder The {@link ChipTagHolder} for the chip card
     * @param cardBrand The detected card brand ({@link CardBrand}), as sometimes multiple brands require different logic.
     * @param mobile Flag used as the first capability value when no brand-specific data decides the form factor.
     * @return The {@link FormFactorCapabilities} for the provided card.
     */
    public static FormFactorCapabilities getFormFactorCapabilities(
            ChipTagHolder cardTagHolder,
            CardBrand cardBrand,
            boolean mobile) {
        // Only AMEX, INTERAC, MASTERCARD and VISA have brand rules. Every other brand takes the
        // generic path, which ignores the tags entirely.
        switch (cardBrand) {
            case AMEX:
                return getAmexFormFactor(cardTagHolder);
            case INTERAC:
                return getInteracFormFactor(cardTagHolder, mobile);
            case MASTERCARD:
                return getMastercardFormFactor(cardTagHolder);
            case VISA:
                return getVisaFormFactor(cardTagHolder);
            default:
                return getGenericFormFactor(cardTagHolder, mobile);
        }
    }

    private static FormFactorCapabilities getVisaFormFactor(ChipTagHolder cardTagHolder) {
        // A missing tag and a tag with no value both come back as null here, so the length check
        // below covers both cases.
        final byte[] contactlessBrandData = getValueOrNull(cardTagHolder.get(KnownTagIds.ContactlessBrandData));
        // Two bytes are needed because the mobile bits are read from index 1. A one-byte value
        // would otherwise throw ArrayIndexOutOfBoundsException.
        if (contactlessBrandData == null || contactlessBrandData.length < 2) {
            // No (or incomplete) Contactless Brand Data
            return new FormFactorCapabilities(true, false, false);
        } else {
            final byte byte1 = contactlessBrandData[0];

            // Upper three bits of the first byte indicates the data protection
            final int dataProtectionField = byte1 >> 5;

            final int field8 = 0x80; //bit 8 (the most significant bit)
            final int field2 = 0x02; //bit 2

            // Bit 8 and bit 2 of the second byte are tested separately. Either one alone marks the
            // card as mobile in the protected branch below.
            final boolean mobileIndicator = (contactlessBrandData[1] & field8) == 0x80;
            final boolean mobileCompatible = (contactlessBrandData[1] & field2) == 0x02;

            // This is true when the low five bits of the first byte are all zero, such as 0x20 or
            // 0x00. It wins over the protection field, so 0x20 gives (true, false, false) even
            // though its field is 1.
            final boolean lowValueTag = (byte1 & 0x1F) == 0;

            if (lowValueTag) {
                return new FormFactorCapabilities(true, false, false);
            } else {
                // Only a protection field of exactly 1, meaning top bits 001, produces the
                // mobile-capable shape. Every other field value is treated as plastic.
                if (dataProtectionField == 1) {
                    return new FormFactorCapabilities(false, true, mobileIndicator || mobileCompatible);
                } else {
                    return new FormFactorCapabilities(true, false, false);
                }
            }
        }
    }

    private static FormFactorCapabilities getMastercardFormFactor(ChipTagHolder cardTagHolder) {
        final byte[] contactlessBrandData = getValueOrNull(cardTagHolder.get(KnownTagIds.ContactlessBrandData));
        // Six bytes are required because indices 4 and 5 are read. Shorter data is treated as
        // plastic rather than failing.
        if (contactlessBrandData == null || contactlessBrandData.length < 6) {
            // No (or incomplete) Contactless Brand Data
            return new FormFactorCapabilities(true, false, false);
        } else {
            // Bytes 4 and 5 are read as a two-character code
            final char[] chars = {(char) contactlessBrandData[4], (char) contactlessBrandData[5]};
            // Each byte is cast straight to a char, so a negative byte becomes a char above 0xFF00
            // and lands in the default branch as mobile. Only the exact text "00" stays
            // non-mobile.
            switch (new String(chars)) {
                // Only 00 is considered not mobile
                case "00":
                    return new FormFactorCapabilities(true, false, false);

                // Values 01-13, or anything we don't recognize, are considered mobile
                case "01":
                case "02":
                case "03":
                case "04":
                case "05":
                case "06":
                case "07":
                case "08":
                case "09":
                case "10":
                case "11":
                case "12":
                case "13":
                // The listed codes 01 to 13 share the default branch, so removing any one of them
                // changes nothing. Adding a code that should not be mobile needs its own return.
                default:
                    return new FormFactorCapabilities(false, true, true);
            }
        }
    }

    private static FormFactorCapabilities getAmexFormFactor(ChipTagHolder cardTagHolder) {
        final byte[] aip = getValueOrNull(cardTagHolder.get(KnownTagIds.ApplicationInterchangeProfile));
        // At least two AIP bytes are needed because only the second byte, index 1, is inspected.
        if (aip == null || aip.length < 2) {
            return new FormFactorCapabilities(true, false, false);
        }

        // AIP byte 1, bit 7
        final int bit7 = 0b01000000; // bit 7 (the second most significant bit)

        // AIP byte 1, bit 6
        final int bit6 = 0b00100000; // bit 6 (the third most significant bit)

        final boolean bit7indicatesMobile = (aip[1] & bit7) == bit7;
        final boolean bit6indicatesMobile = (aip[1] & bit6) == bit6;

        final boolean isMobile = bit7indicatesMobile || bit6indicatesMobile;

        // The first value is always the opposite of the other two. This gives (true, false, false)
        // or (false, true, true), and no other combination.
        return new FormFactorCapabilities(!isMobile, isMobile, isMobile);
    }

    private static FormFactorCapabilities getInteracFormFactor(ChipTagHolder cardTagHolder, boolean mobile) {
        // This branch uses the raw ChipTag instead of getValueOrNull because it compares the tag's
        // text value, not its bytes.
        final ChipTag formFactorIndicator = cardTagHolder.get(KnownTagIds.ContactlessFormFactorIndicator);
        if (formFactorIndicator == null) {
            return getGenericFormFactor(cardTagHolder, mobile);
        } else {
            switch (formFactorIndicator.getTextValue()) {

                //Contact or Contactless credit card / debit card or other plastic
                case "00":
                    //Contactless card
                case "01":
                    //Contactless Key Fob
                case "02":
                    // Codes 00, 01 and 02 fall through to the same non-mobile result.
                    return new FormFactorCapabilities(true, false, false);

                //(Mobile) Device
                case "03":
                    // Unlike the Amex and Mastercard mobile results, the third value stays false
                    // for a device here.
                    return new FormFactorCapabilities(false, true, false);

                // Other values get default values
                default:
                    return getGenericFormFactor(cardTagHolder, mobile);
            }
        }
    }

    /**
     * @param cardTagHolder The {@link ChipTagHolder} for the chip card
     * @param mobile        Flag used as the first capability value
     * @return FormFactorCapabilities The capabilities (mobile, false, false)
     */
    private static FormFactorCapabilities getGenericFormFactor(ChipTagHolder cardTagHolder, boolean mobile) {
        // The tag holder is unused. The result depends only on the caller's flag.
        return new FormFactorCapabilities(mobile, false, false);
    }

    /**
     * Given a {@link ChipTag}, returns the value of the tag as a byte array or null.
     * @param chipTag The {@link ChipTag} whose value we want.
     * @return The value of the {@link ChipTag} or null if the tag was somehow null, or the value was null.
     */
    private static byte[] getValueOrNull(final ChipTag chipTag) {
        // This keeps callers from dereferencing a missing tag. Whether getValue itself may return
        // null is up to ChipTag.
        return (chipTag == null) ? null : chipTag.getValue();
    }
}
