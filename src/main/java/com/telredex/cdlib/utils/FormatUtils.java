package com.telredex.cdlib.utils;

/**
 * Text padding of the message protocol.
 */
public class FormatUtils {
    /** src padded with pad up to length, on the left when padLeft, else on the right; longer text stays as it is. */
    public static String appendArray(String src, int length, boolean padLeft, char pad) {
        StringBuilder sb = new StringBuilder(src);
        while (sb.length() < length) {
            if (padLeft) {
                sb.insert(0, pad);
            } else {
                sb.append(pad);
            }
        }
        return sb.toString();
    }
}
