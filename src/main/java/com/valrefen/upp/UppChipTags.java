/*
 * Defines integer ids for UPP-specific chip tags, most in 0x1000 to 0x101E plus 0x9000, 0x9001 and
 * 0xFF1F. A readable name is registered for each with KnownTags when the class is initialised. The
 * class also maps device error code strings to descriptions and hands out the ids marked
 * internal-only.
 */
package com.valrefen.upp;

import com.valrefen.poilib.chip.KnownTags;

/**
 * This class is full of constants
 */
public final class UppChipTags {

    //format {value}
    public static final int INTERAC_ACCOUNT_TYPE = 0x1000;

    //format {flag:t|f}
    public static final int PIN_ENTRY_REQUIRED_FLAG = 0x1001;

    //format {flag:t|f}
    public static final int SIGNATURE_REQUIRED_FLAG = 0x1002;

    //format {responseCode:t|f}
    public static final int UPP_CONFIRMATION_RESPONSE_CODE = 0x1003;

    //format {response}
    public static final int POS_RESPONSE_AVAILABLE = 0x1004;

    //format{type}
    public static final int UPP_TRANSACTION_TYPE = 0x1005;

    //format {value}
    public static final int AUTHORIZATION_RESPONSE_MAC_VALUE = 0x1007;

    //format {value}
    public static final int AUTHORIZATION_RESPONSE_TERMINAL_SERIAL_NUMBER = 0x1008;

    //format {value:t|f}
    public static final int AUTHORIZATION_RESPONSE_BASE_24_RESPONSE_CODE = 0x1009;

    //format {value:t|f}
    public static final int AUTHORIZATION_RESPONSE_APPROVAL_CODE = 0x100A;

    //format {value}
    public static final int AUTHORIZATION_RESPONSE_RETRIEVAL_REF_NUMBER = 0x100B;

    //format{value}
    public static final int AUTHORIZATION_RESPONSE_MAC_SESSION_KEY = 0x100C;

    //format {value}
    public static final int AUTHORIZATION_RESPONSE_PIN_SESSION_KEY = 0x100D;

    //format {value}
    public static final int USER_LANGUAGE = 0x100E;

    //format {value:t|f}
    public static final int PIN_ENTRY_SUCCESSFUL_FLAG = 0x100F;

    //format {responseCode}
    public static final int ERROR_RESPONSE_CODE = 0x1010;

    //format {flag:t|f}
    public static final int SPECIAL_CASE_AUTHORIZATION = 0x1011;

    //format {flag:t|f}. This is a registry stat for whether a contactless approved or
    //non-approved fallback occurred.
    public static final int CONTACTLESS_TRANSACTION_OUTCOME = 0x1012;

    //format {payment-application-id}. This is a registry stat for what payment application
    //was used.
    public static final int CONTACTLESS_PROFILE_USED = 0x1013;

    public static final int FALLBACK_TO_MSR_STATUS = 0x101A;

    public static final int CONTACTLESS_ONLINE_PIN_CVM_FLAG = 0x101B;

    public static final int CONTACTLESS_NO_CVM_FLAG = 0x101C;

    public static final int MOBILE_CVM_PERFORMED = 0x101D;

    public static final int MOBILE_CVM_RESULTS = 0x101E;

    public static final int UPP_CARD_PAYMENT_TYPE = 0x9000;

    public static final int CARD_ENTRY_MODE = 0x9001;

    /**
     * Listed in INTERNAL_ONLY_TAGS below together with the MAC value and the MAC and PIN session
     * key tags.
     */
    public static final int UPP_TRACK2_DATA_TAG = 0xFF1F;

    static {
        // Runs once, when UppChipTags is first initialised. The ids are compile-time constants
        // that Java copies into the code using them, so reading UppChipTags.USER_LANGUAGE
        // elsewhere does not initialise this class. The names are registered only once something
        // calls getErrorCodeDescription or getInternalOnlyTags, or loads the class explicitly. A
        // new tag id added above needs its own line here for KnownTags to know its name.
        KnownTags.registerTag(INTERAC_ACCOUNT_TYPE, "Interac Account Type");
        KnownTags.registerTag(PIN_ENTRY_REQUIRED_FLAG, "PIN Entry Required Flag");
        KnownTags.registerTag(SIGNATURE_REQUIRED_FLAG, "Signature Required Flag");
        KnownTags.registerTag(UPP_CONFIRMATION_RESPONSE_CODE, "UPP Confirmation Response Code");
        KnownTags.registerTag(POS_RESPONSE_AVAILABLE, "POS Response Available");
        KnownTags.registerTag(UPP_TRANSACTION_TYPE, "UPP Transaction Type");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_MAC_VALUE, "Authorization Response MAC Value");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_TERMINAL_SERIAL_NUMBER,
                "Authorization Response Terminal Serial Number");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_BASE_24_RESPONSE_CODE,
                "Authorization Response Base 24 Response Code");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_APPROVAL_CODE, "Authorization Response Approval Code");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_RETRIEVAL_REF_NUMBER,
                "Authorization Response Retrieval Reference Number");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_MAC_SESSION_KEY,
                "Authorization Response MAC Session Key");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_PIN_SESSION_KEY,
                "Authorization Response PIN Session Key");
        KnownTags.registerTag(USER_LANGUAGE, "User Language");
        KnownTags.registerTag(PIN_ENTRY_SUCCESSFUL_FLAG, "Pin Entry Successful");
        KnownTags.registerTag(ERROR_RESPONSE_CODE, "Error Response Code");
        KnownTags.registerTag(SPECIAL_CASE_AUTHORIZATION, "Special Case Authorization");
        KnownTags.registerTag(CONTACTLESS_TRANSACTION_OUTCOME, "Contactless Transaction Outcome");
        KnownTags.registerTag(CONTACTLESS_PROFILE_USED, "Contactless Profile Used");
        KnownTags.registerTag(FALLBACK_TO_MSR_STATUS, "Fallback to MSR Status");
        KnownTags.registerTag(CONTACTLESS_ONLINE_PIN_CVM_FLAG, "Contactless Online Pin CVM Flag");
        KnownTags.registerTag(CONTACTLESS_NO_CVM_FLAG, "Contactless No CVM Flag");
        KnownTags.registerTag(MOBILE_CVM_PERFORMED, "Mobile CVM Performed");
        KnownTags.registerTag(MOBILE_CVM_RESULTS, "Mobile CVM Results");
        KnownTags.registerTag(UPP_CARD_PAYMENT_TYPE, "UPP Card Payment Type");
        KnownTags.registerTag(CARD_ENTRY_MODE, "UPP Card Entry Mode");
        KnownTags.registerTag(UPP_TRACK2_DATA_TAG, "UPP Track 2 Data");
    }

    /**
     * Returned both for a null code and for any code not listed below; being a String constant, it
     * is also copied into callers.
     */
    public static final String UNKNOWN_ERROR_DESCRIPTION = "UNKNOWN REQUEST_FAILED";

    /**
     * @param code Error code reported by the device
     * @return The description, if found
     */
    public static String getErrorCodeDescription(String code) {
        // A switch on a null String throws NullPointerException, so null is handled first.
        if (code == null) {
            return UNKNOWN_ERROR_DESCRIPTION;
        }
        // Matching is exact and case-sensitive: "CAN" yields "Transaction cancelled", while "can"
        // or " CAN" yields the unknown description.
        switch (code) {
            case "UITMO":
                return "User interface timeout";
            case "CRPRE":
                return "Card removed prematurely";
            case "CAN":
                return "Transaction cancelled";
            case "CNSUP":
                return "Card not supported. No AID matched between card and terminal.";
            case "APNSL":
                return "Application not selected";
            case "LGNSL":
                return "Language not selected";
            case "CABLK":
                return "Card blocked";
            case "APBLK":
                return "Application Blocked";
            case "PINNE":
                return "PIN not entered";
            case "CEXP":
                return "Card/application expired";
            case "CDIV":
                return "Card data invalid";
            case "CDIVN":
                return "Card data invalid but EMV fallback not permitted for Interac transaction";
            case "T2CF":
                return "Track 2 consistency check failed";
            case "TPSF":
                return "Transaction preparation sent failed";
            case "ARRT":
                return "Authorization response received timeout. The terminal did not receive a"
                        + " 33.04 auth response from the POS";
            case "ARSF":
                return "Authorization request sent failed. The terminal could not send the auth"
                        + " request message.";
            case "CRSF":
                return "Confirmation response sent failed. The terminal could not send the 33.05 message.";
            case "FATAL":
                return "A fatal error occured and no fallback is required.";
            default:
                return UNKNOWN_ERROR_DESCRIPTION;
        }
    }

    /**
     * Four ids: the track 2 data tag, the MAC value, and the MAC and PIN session keys. Callers
     * only ever receive a copy of this array.
     */
    private static final int[] INTERNAL_ONLY_TAGS = {
            UPP_TRACK2_DATA_TAG,
            AUTHORIZATION_RESPONSE_MAC_VALUE,
            AUTHORIZATION_RESPONSE_MAC_SESSION_KEY,
            AUTHORIZATION_RESPONSE_PIN_SESSION_KEY
    };

    public static int[] getInternalOnlyTags() {
        // A fresh copy on each call, so a caller that changes the returned array cannot alter what
        // other callers get.
        return INTERNAL_ONLY_TAGS.clone();
    }
}
