package com.valrefen.upp.vas;

import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppMessage;

/**
 * VAS status codes returned as part of some VAS-related messages
 */
public enum UppVasStatus {
    // General status codes
    OK("0"),
    CANCELLED("10"),
    DATA_NOT_AVAIL("11"),
    COMPLETE_TAP("12"),
    COMPLETE_SIGNUP("13"),
    EXPECT_PMT("14"),
    EXPECT_USER_INPUT("15"),

    // Parameter error codes
    ERR_INVALID_PARAMS("20"),
    ERR_INVALID_MERCH_ID("22"),
    ERR_INVALID_PUSH_SRVC("23"),
    ERR_INVALID_PUSH_URL("24"),
    ERR_MAX_MERCH("41"),

    // Internal/system error codes
    ERR_AUTH_INVALID("60"),
    ERR_AUTH_FAILED("61"),
    ERR_NFC("100"),
    ERR_NFC_TIMEOUT("101"),
    ERR_NFC_COLLISION("102"),
    ERR_NFC_SELECT("103"),

    ERR_SELECT_OSE("120"),
    ERR_INVALID_SRC("121"),

    // Mobile error codes (138+)
    ERR_MOBILE_SIGNUP_INVALID("138"),
    ERR_MOBILE_DATA_NOT_AVAIL("139"),
    ERR_MOBILE_DATA_TIMESTAMP("143"),
    ERR_MOBILE_DATA_DECRYPTION("144"),

    // Unknown catch-all error code
    ERR_UNKNOWN("999");

    /**
     * The wire code this constant stands for, matching the case labels in get(String).
     */
    String value;
    UppVasStatus(String value) {
        this.value = value;
    }

    /**
     * Get a UppVasStatus enum by specifying the status code
     * @param code code
     * @return status enum, ERR_UNKNOWN for unrecognized codes
     */
    public static UppVasStatus get(String code) {
        // Lookup is exact string match, so "010" or " 10" yields ERR_UNKNOWN; a null code throws
        // NullPointerException from the switch.
        switch(code) {
            case "0": return OK;
            case "10": return CANCELLED;
            case "11": return DATA_NOT_AVAIL;
            case "12": return COMPLETE_TAP;
            case "13": return COMPLETE_SIGNUP;
            case "14": return EXPECT_PMT;
            case "15": return EXPECT_USER_INPUT;

            case "20": return ERR_INVALID_PARAMS;
            case "22": return ERR_INVALID_MERCH_ID;
            case "23": return ERR_INVALID_PUSH_SRVC;
            case "24": return ERR_INVALID_PUSH_URL;
            case "41": return ERR_MAX_MERCH;

            case "60": return ERR_AUTH_INVALID;
            case "61": return ERR_AUTH_FAILED;
            case "100": return ERR_NFC;
            case "101": return ERR_NFC_TIMEOUT;
            case "102": return ERR_NFC_COLLISION;
            case "103": return ERR_NFC_SELECT;

            case "120": return ERR_SELECT_OSE;
            case "121": return ERR_INVALID_SRC;

            case "138": return ERR_MOBILE_SIGNUP_INVALID;
            case "139": return ERR_MOBILE_DATA_NOT_AVAIL;
            case "143": return ERR_MOBILE_DATA_TIMESTAMP;
            case "144": return ERR_MOBILE_DATA_DECRYPTION;

            default: return ERR_UNKNOWN;
        }
    }

    /**
     * Get a UppVasStatus enum associated with the message. Skips the data up to the first GS
     * and parses the rest of the data buffer as the status code.
     * @param message message containing the encoded VAS status code
     * @return resulting UppVasStatus
     * @throws IllegalArgumentException if the expected pattern is not found
     */
    public static UppVasStatus get(UppMessage message) throws IllegalArgumentException {
        ImmutableByteBuffer data = message.getData();
        ByteScanner scanner = new ByteScanner(data, UppConstants.UPP_CHARSET);
        // Everything before the first GS (29) is discarded; the code is whatever follows it, e.g.
        // "x<GS>12" gives COMPLETE_TAP.
        scanner.readUntilByte((byte) 29); // GS, skip leading field (unused)
        // Trailing bytes after the code become part of it, so any extra field turns the result
        // into ERR_UNKNOWN.
        String code = scanner.readRestAsString();
        return get(code);
    }
}
