/*
 * Byte array helpers for a null-tolerant clone, a truncating or padding copy, and filled arrays.
 */
package com.valrefen.poilib.util;

import java.util.Arrays;

/**
 * Small byte array helpers.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    public static byte[] copy(byte[] source) {
        return source == null ? null : source.clone();
    }

    /**
     * The first length bytes of source.
     */
    public static byte[] copy(byte[] source, int length) {
        // A length past the end of source pads with zeros, and a null source throws.
        return Arrays.copyOf(source, length);
    }

    public static byte[] repeat(byte value, int count) {
        // A negative count throws NegativeArraySizeException.
        byte[] result = new byte[count];
        Arrays.fill(result, value);
        return result;
    }
}
