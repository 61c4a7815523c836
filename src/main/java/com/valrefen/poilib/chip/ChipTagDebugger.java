package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.StringUtil;

import java.util.Locale;
import java.util.Map;

/**
 * Class to build a string representation of chip tags.
 */
public final class ChipTagDebugger {

    /**
     * Fixed-length mask, so the output does not reveal the length of the hidden value.
     */
    private static final String MASKED_DATA = "******************";

    /**
     * Return a debug string for the given map of chip tags.
     */
    public static String getDebugString(Map<Integer, ChipTag> chipTags) {
        return getDebugString(chipTags, null);
    }

    /**
     * Return a debug string for the given map of chip tags, masking the given sensitive tags.
     */
    public static String getDebugString(Map<Integer, ChipTag> chipTags, int[] sensitiveTags) {
        StringBuilder sb = new StringBuilder();

        if (chipTags != null) {
            sb.append(String.format(Locale.US, "Have %d tags!", chipTags.size()));
            sb.append(StringUtil.LINE_SEPARATOR);

            // Each line gives the id as 8 hex digits, the known tag name and the formatted value;
            // a null map gives an empty string.
            for (ChipTag chipTag : chipTags.values()) {
                ChipTagInfo tagInfo = KnownTags.getTagInfo(chipTag.getId());
                sb.append(String.format("%08X ", chipTag.getId()));
                sb.append(tagInfo.name);
                sb.append(": ");
                // Masking takes priority over the tag's own formatter, so sensitive tags are
                // hidden even if their format would show them.
                if (isSensitiveTag(sensitiveTags, chipTag.getId())) {
                    sb.append(MASKED_DATA);
                } else {
                    sb.append(tagInfo.format.format(chipTag));
                }
                sb.append(StringUtil.LINE_SEPARATOR);
            }
        }

        return sb.toString();
    }

    private static boolean isSensitiveTag(int[] sensitiveTags, int tagId) {
        if (sensitiveTags == null) {
            return false;
        }

        for (int sensitiveTag : sensitiveTags) {
            if (sensitiveTag == tagId) {
                return true;
            }
        }

        return false;
    }
}
