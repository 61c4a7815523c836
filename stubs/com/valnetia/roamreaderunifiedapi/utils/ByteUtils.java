package com.valnetia.roamreaderunifiedapi.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): byte and hex conversions.
public final class ByteUtils {
    private ByteUtils() {
    }

    /** Uppercase hex, two digits a byte; null for null. */
    public static String byteArray2HexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The bytes of a hex string; null when it is empty, odd or not hex. */
    public static List<Byte> hexString2ByteArrayList(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) {
            return null;
        }
        List<Byte> out = new ArrayList<>();
        for (int i = 0; i < hex.length(); i += 2) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out.add((byte) (hi << 4 | lo));
        }
        return out;
    }

    public static String byteArray2ASCIIString(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }

    /** length bytes from index as ASCII, cut at the first NUL. */
    public static String byteArray2StringFromIndexWithLength(byte[] data, int index, int length) {
        int end = Math.min(data.length, index + length);
        int stop = index;
        while (stop < end && data[stop] != 0) {
            stop++;
        }
        return new String(data, index, stop - index, StandardCharsets.US_ASCII);
    }

    /** Without leading and trailing spaces and NULs; null when nothing is left. */
    public static byte[] trim(byte[] data) {
        int start = 0;
        int end = data.length;
        while (start < end && (data[start] == 0 || data[start] == ' ')) {
            start++;
        }
        while (end > start && (data[end - 1] == 0 || data[end - 1] == ' ')) {
            end--;
        }
        if (start == end) {
            return null;
        }
        byte[] out = new byte[end - start];
        System.arraycopy(data, start, out, 0, out.length);
        return out;
    }
}
