package com.valrefen.poilib.util;

import java.nio.charset.StandardCharsets;

/**
 * Numbers written as ASCII digits.
 */
public final class Ascii {

    private Ascii() {
    }

    /**
     * The value as decimal digits, zero-padded on the left to length, for example (7, 2) gives
     * "07".
     *
     * @throws IllegalArgumentException when the value is negative or has more digits than length
     */
    public static byte[] writeIntToBytes(int value, int length) {
        String digits = Integer.toString(value);
        // The sign is checked along with the length because "-5" with length 3 would otherwise be
        // padded to "0-5".
        if (value < 0 || digits.length() > length) {
            throw new IllegalArgumentException("Value " + value + " does not fit in " + length + " digits");
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = digits.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString().getBytes(StandardCharsets.US_ASCII);
    }
}
