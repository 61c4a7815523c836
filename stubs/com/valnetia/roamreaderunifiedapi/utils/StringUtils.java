package com.valnetia.roamreaderunifiedapi.utils;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): text helpers.
public final class StringUtils {
    private StringUtils() {
    }

    /** The text with every character outside printable ASCII taken out. */
    public static String replaceNonASCIICharacters(String text) {
        return text.replaceAll("[^\\x20-\\x7E]", "");
    }
}
