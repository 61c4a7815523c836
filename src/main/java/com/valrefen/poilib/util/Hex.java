package com.valrefen.poilib.util;

/**
 * Hex text (upper case) and packed BCD digits.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    public static String encode(byte[] data) {
        return encode(data, 0, data.length, (char) 0);
    }

    /**
     * Hex with the separator between bytes, for example "9F 02".
     */
    public static String encode(byte[] data, char separator) {
        return encode(data, 0, data.length, separator);
    }

    /**
     * Hex of length bytes from offset; a separator of 0 means none.
     */
    public static String encode(byte[] data, int offset, int length, char separator) {
        // Room for two digits and one separator per byte.
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = offset; i < offset + length; i++) {
            if (separator != 0 && i > offset) {
                sb.append(separator);
            }
            // The mask undoes sign extension: byte 0x9F is -97, and >> 4 gives -7, which & 0x0F
            // turns into 9.
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Bytes of hex text, for example "9F02" gives 0x9F 0x02; spaces between pairs are skipped.
     *
     * @throws IllegalArgumentException on an odd number of digits or a non-hex character
     */
    public static byte[] decode(String hex) {
        // Only plain spaces are removed; any other separator fails as non-hex.
        String digits = hex.replace(" ", "");
        if ((digits.length() & 1) != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(digits.charAt(2 * i), 16);
            int lo = Character.digit(digits.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Bytes of hex text held as ASCII bytes; an odd number of digits is read with a leading zero,
     * so "2" gives 0x02.
     */
    public static byte[] decodeAscii(ImmutableByteBuffer asciiHex) {
        String digits = asciiHex.parseAsString(java.nio.charset.StandardCharsets.US_ASCII);
        // The zero goes in front, so "123" reads as 0x01 0x23.
        return decode((digits.length() & 1) != 0 ? "0" + digits : digits);
    }

    /**
     * The value as packed BCD of digits digits in (digits + 1) / 2 bytes, for example (978, 4)
     * gives 0x09 0x78.
     */
    public static byte[] encodeBCD(long value, int digits) {
        // An odd digit count leaves a leading zero nibble, so (5, 1) gives one byte 0x05.
        byte[] out = new byte[(digits + 1) / 2];
        long rest = value;
        // Fills from the last byte back, two digits a byte. For (978, 4) the last byte gets 8 and
        // 7 (0x78), the first gets 9 and 0 (0x09). Digits above the width are dropped: (12345, 4)
        // gives 0x23 0x45.
        for (int i = out.length - 1; i >= 0; i--) {
            int lo = (int) (rest % 10);
            rest /= 10;
            int hi = (int) (rest % 10);
            rest /= 10;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * The digits of packed BCD bytes, for example 0x09 0x78 gives "0978".
     */
    public static String decodeBCD(byte[] bcd) {
        // Nibbles above 9 come out as letters A to F.
        return encode(bcd);
    }
}
