package com.valrefen.poilib.util;

/**
 * Utility class for numeric values
 */
public class NumberUtils {
    private NumberUtils() {}

    /**
     * Attempts to convert a String to an integer whether valid or not
     * @param str string to convert
     * @param defaultVal value to return if the number does not parse
     * @return the parsed or default value
     */
    public static int tryParseInt(String str, int defaultVal) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

}
