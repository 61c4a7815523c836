/*
 * Small string helpers: repeating a character, left padding built on repeat, taking a suffix, null
 * and blank checks, and joining list elements with a delimiter.
 */
package com.valrefen.poilib.util;

import java.util.List;

public final class StringUtil {
    /**
     * Platform-dependent value, read once when the class loads.
     */
    public final static String LINE_SEPARATOR = System.getProperty("line.separator");

    public static String repeat(char c, int count) {
        // A negative count returns "" instead of failing in the StringBuilder constructor.
        if (count < 0) {
            return "";
        }

        final StringBuilder builder = new StringBuilder(count);

        for (int i = 0; i < count; i++) {
            builder.append(c);
        }

        return builder.toString();
    }

    public static String leftPad(String s, int size, char c) {
        if (s == null) {
            return null;
        }

        // For example leftPad("42", 5, '0') adds 3 characters to give "00042"; a string already at
        // or over size comes back unchanged.
        final int requiredPadding = size - s.length();
        if (requiredPadding <= 0) {
            return s;
        }

        return repeat(c, requiredPadding).concat(s);
    }

    public static String takeLast(String input, int numberOfCharactersToTake) {
        int totalLength = input.length();
        // Throws if asked for more characters than the input has.
        return input.substring(totalLength-numberOfCharactersToTake, totalLength);
    }

    public static boolean isNullOrWhiteSpace(String str) {
        // trim removes only characters up to the space code, so other Unicode spaces still count
        // as content.
        return (str == null || str.trim().isEmpty());
    }

    public static boolean isNullOrEmpty(String str) {
        return (str == null || str.isEmpty());
    }
    public static <T> String join(List<T> collection) {
        return join(collection, ',');
    }

    public static <T> String join(List<T> collection, char delimiter) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < collection.size(); i++) {
            builder.append(collection.get(i));
            // The delimiter goes only between items, never at the end: [1, 2, 3] gives "1,2,3", an
            // empty list gives "", and null elements print as "null".
            if (i != collection.size() - 1) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }
}
