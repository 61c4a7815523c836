package com.valrefen.upp;

/**
 * The languages a UPP device offers, by their 1-based index in the device's language list, with
 * the 3-character payment language reported to the host.
 */
public enum UppSupportedLanguage {
    ENGLISH(1, "eng"),
    FRENCH(2, "fra"),
    SPANISH(3, "spa");

    public final int index;
    public final String language;

    UppSupportedLanguage(int index, String language) {
        this.index = index;
        this.language = language;
    }

    /**
     * The language at the 1-based index; an index outside the list gives English.
     */
    public static UppSupportedLanguage getLanguageByIndex(int index) {
        // Index 0, negative or unknown indexes all fall through to English, so this never returns
        // null.
        for (UppSupportedLanguage value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        return ENGLISH;
    }
}
