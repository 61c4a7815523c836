package com.valrefen.poilib.util;

/**
 * Base64 text for binary data (standard alphabet with padding). The flags argument is kept for
 * the callers' form; 0 is the only one they pass. Decoding skips line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeToString(byte[] input, int flags) {
        // The output has no line breaks.
        return java.util.Base64.getEncoder().encodeToString(input);
    }

    public static byte[] decode(String input, int flags) {
        // The MIME decoder ignores every character outside the alphabet, not only line breaks.
        return java.util.Base64.getMimeDecoder().decode(input);
    }

    public static byte[] decode(byte[] input, int flags) {
        return java.util.Base64.getMimeDecoder().decode(input);
    }
}
