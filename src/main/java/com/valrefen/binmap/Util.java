package com.valrefen.binmap;

/**
 * Small text helpers of the BIN map.
 */
final class Util {

    private Util() {
    }

    /**
     * Index of the first of the characters in the text, or -1.
     */
    static int indexOfAny(String text, char... chars) {
        for (int i = 0; i < text.length(); i++) {
            for (char c : chars) {
                if (text.charAt(i) == c) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The text as a number, or the default when it is missing or not a number.
     */
    static int parseIntWithDefault(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
