package com.valnetia.roamreaderunifiedapi.utils;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): hex helpers.
public final class HexUtils {
    private HexUtils() {
    }

    /** Big-endian unsigned value of the bytes. */
    public static int byteArrayToInt(byte[] data) {
        int v = 0;
        for (byte b : data) {
            v = (v << 8) | (b & 0xFF);
        }
        return v;
    }

    /** The ASCII codes of the text as hex ("AB" is "4142"). */
    public static String convertASCII2HexaDecimal(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            sb.append(String.format("%02X", (int) c));
        }
        return sb.toString();
    }

    /** The text whose ASCII codes the hex gives ("4142" is "AB"). */
    public static String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /** XOR of all bytes of the hex string, as two hex digits. */
    public static String calculateLrc(String hex) {
        int lrc = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            lrc ^= Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return String.format("%02X", lrc);
    }
}
