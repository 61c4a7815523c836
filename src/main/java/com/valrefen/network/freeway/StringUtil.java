package com.valrefen.network.freeway;

/**
 * Lightweight implementation of a very narrowly scoped set of string methods:
 * <ul>
 *      <li>{@link StringUtil#repeat(String, int)}</li>
 *      <li>{@link StringUtil#trimEnd(String, char)}</li>
 *      <li>{@link StringUtil#scrubCardNumber(String)}</li>
 * </ul>
 */
final class StringUtil {
    /**
     * Repeat a String {@code repeat} times to form a new String.
     *
     * @param str the String to repeat
     * @param repeat number of times to repeat str
     * @return String with repeated String
     */
    static String repeat(String str, int repeat) {
        if (str == null) {
            return null;
        }

        // A negative repeat makes this capacity negative and the StringBuilder constructor throws;
        // a zero repeat yields an empty String.
        StringBuilder buf =  new StringBuilder(str.length() * repeat);

        while (repeat-- > 0) {
            buf = buf.append(str);
        }

        return buf.toString();
    }

    /**
     * Removes all trailing occurrences of the given character from the supplied String.
     *
     * @param str the source String to search, may be null
     * @param trailingChar the trailing character to remove
     * @return the trimmed String
     */
    static String trimEnd(String str, char trailingChar) {
        if (str == null) {
            return null;
        }

        int end = str.length();

        // Stops at zero so a String made only of the trailing character becomes empty, e.g.
        // trimEnd("000", '0') returns "".
        while (end > 0 && str.charAt(end - 1) == trailingChar)
        {
            end = end - 1;
        }

        // Returns the original instance when nothing was trimmed, avoiding a needless substring.
        if (end != str.length()) {
            return str.substring(0, end);
        }

        return str;
    }

    /**
     * Scrubs a card number, keeping only the last four characters visible.
     *
     * <p>
     * Handles {@code null} and empty Strings without error.
     * </p>
     *
     * @param cardNumber Card number to scrub
     * @return Scrubbed card number
     */
    static String scrubCardNumber(String cardNumber) {
        if (cardNumber == null) {
            return null;
        }

        // Number of leading characters to mask; a length of four or less gives zero or a negative
        // value and the input is returned unmasked.
        final int scrubLen = cardNumber.length() - 4;

        if (scrubLen <= 0) {
            return cardNumber;
        }

        // Example: "4111111111111111" (16 chars) gives scrubLen 12, so the result is twelve "x"
        // followed by "1111".
        return repeat("x", scrubLen) + cardNumber.substring(scrubLen);
    }
}
