/*
 * Recognises gift card numbers by a fixed list of six-digit IIN prefixes or by a short,
 * separator-free shape, and masks such numbers for display. Both public methods share the private
 * prefix check.
 */
package com.valrefen.poilib.giftcard;

import com.valrefen.poilib.util.StringUtil;

public final class GiveXUtils
{
    public static final String GIVEX_ISO_IIN_1 = "603628";
    public static final String GIVEX_ISO_IIN_2 = "603571";
    public static final String GIVEX_ISO_IIN_3 = "308616";
    private static final String[] GIVEX_ISO_LIST = {GIVEX_ISO_IIN_1, GIVEX_ISO_IIN_2, GIVEX_ISO_IIN_3};
    private static final char GIVEX_MASK_CHAR = '*';

    private GiveXUtils() {}

    public static boolean isGiveXGiftCard(String pan)
    {
        boolean isGivexGiftCard = false;

        if (!StringUtil.isNullOrEmpty(pan))
        {
            if (isIinPrefixedfGivex(pan))
            {
                return true;
            }

            // With no known prefix, a value counts only if it has no '=' and fewer than 16
            // characters, so a 12-digit number passes while a 16-digit one fails.
            isGivexGiftCard = !pan.contains("=")  // If it has no track data separator
                    && pan.length() < 16;  //If its less than 16 digits
        }

        return isGivexGiftCard;
    }

    public static String createMaskedPan(String pan)
    {
        StringBuilder maskedCardGiveX = new StringBuilder();
        // The pan must be non-null, with at least 12 characters on this branch and 6 on the other,
        // or the append calls throw.
        if (isIinPrefixedfGivex(pan))
        {
            //keep the IIN, mask the next 5 digits and the last one
            maskedCardGiveX.append(pan, 0, 6);
            maskedCardGiveX.append(StringUtil.repeat(GIVEX_MASK_CHAR, 5));
            // For a 19-character number the result is the IIN, five masks, characters 11 to 17,
            // then one mask, keeping the length at 19.
            maskedCardGiveX.append(pan, 11, pan.length() - 1);
            maskedCardGiveX.append(GIVEX_MASK_CHAR);
        }
        else
        {
            //mask the first 5 digits and the last one
            maskedCardGiveX.append(StringUtil.repeat(GIVEX_MASK_CHAR, 5));
            maskedCardGiveX.append(pan, 5, pan.length() - 1);
            maskedCardGiveX.append(GIVEX_MASK_CHAR);
        }
        return maskedCardGiveX.toString();
    }

    private static boolean isIinPrefixedfGivex(String pan)
    {
        for (String iin : GIVEX_ISO_LIST)
        {
            if (pan.startsWith(iin))
            {
                return true;
            }
        }
        return false;
    }
}
