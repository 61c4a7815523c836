package com.valnetia.roamreaderunifiedapi.constants;

import java.util.Set;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): reader display languages by their ISO 639 code.
public enum LanguageCode {
    ENGLISH("en"), FRENCH("fr"), SPANISH("es"), GERMAN("de"), ITALIAN("it"), CHINESE("zh");

    private final String iso;

    LanguageCode(String iso) {
        this.iso = iso;
    }

    /** The two ASCII letters of the code as four hex digits ("en" is "656E"). */
    public String getISO689CodeInHex() {
        StringBuilder sb = new StringBuilder();
        for (char c : iso.toCharArray()) {
            sb.append(String.format("%02X", (int) c));
        }
        return sb.toString();
    }

    /** The reader's number for the language, as two hex digits (English is 01). */
    public String getSystemLanguageCommand() {
        return String.format("%02X", ordinal() + 1);
    }

    /** The landing language first, then the others of the set, each as its hex code. */
    public static String getSupportedLanguagesHexString(Set<LanguageCode> languageCodes, LanguageCode landing) {
        StringBuilder sb = new StringBuilder();
        if (landing != null && languageCodes.contains(landing)) {
            sb.append(landing.getISO689CodeInHex());
        }
        for (LanguageCode code : languageCodes) {
            if (code != landing) {
                sb.append(code.getISO689CodeInHex());
            }
        }
        return sb.toString();
    }
}
