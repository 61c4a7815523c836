package com.valnetia.roamreaderunifiedapi.utils;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): EMV tag value helpers.
public final class EMVTagHelper {
    /** The cryptogram kinds of tag 9F27 (its two high bits). */
    public enum CryptogramInformationData { AAC, TC, ARQC, RFU }

    private EMVTagHelper() {
    }

    /** The kind of the cryptogram a 9F27 value (hex) names: 00 AAC, 40 TC, 80 ARQC, C0 RFU. */
    public static CryptogramInformationData getCryptogramInformationDataEnum(String cidHex) {
        int cid = Integer.parseInt(cidHex.substring(0, 2), 16);
        return CryptogramInformationData.values()[(cid >> 6) & 0x03];
    }
}
