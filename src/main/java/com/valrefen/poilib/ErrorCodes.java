package com.valrefen.poilib;

/**
 * Common error codes the library may return for
 * exceptions and status returns.
 */
public final class ErrorCodes
{

    /**
     * Codes are not sequential by meaning: 3135 is unknown, 3136 internal and 3137 aborted, so
     * ranges must not be assumed.
     */
    public static final int UNKNOWN_ERROR = 3135;

    /**
     * Error code associated with a generic error
     */
    public static final int GENERIC_ERROR = 3012;

    /**
     * Error code associated with an error occuring at library kernel
     */
    public static final int INTERNAL_ERROR = 3136;

    /**
     * Error code associated with a un-authorized request
     */
    public static final int AUTH_NOT_ALLOWED = 3007;

    /**
     * Error code associated with an interruption in a lane
     */
    public static final int LANE_TIMEOUT = 3030;

    /**
     * Error code associated with asking for a signature
     */
    public static final int SIGNATURE_REQUEST = 3028;

    /* --- Processing Errors --- */

    /**
     * Error code associated with an error from the device
     */
    public static final int DEVICE_ERROR = 3121;

    /**
     * Error code associated with network error
     */
    public static final int NETWORK_ERROR = 3122;

    /**
     * Error code associated with card token validation errors
     */
    public static final int TOKEN_ERROR = 3123;

    /**
     * Error code associated an EMV block
     */
    public static final int EMV_APPLICATION_BLOCKED = 3124;

    /**
     * Error code associated with the card being blocked
     */
    public static final int CARD_BLOCKED = 3125;

    /**
     * Error code associated with a chip decline
     */
    public static final int CHIP_DECLINE = 3126;

    /**
     * Error code associated with a bad card scan (magstripe reader)
     */
    public static final int BAD_CARD = 3127;

    /**
     * Error code associated with a timeout from the device
     */
    public static final int DEVICE_TIMEOUT = 3128;

    /**
     * Error code associated with a bad request sent to the device
     */
    public static final int BAD_REQUEST = 3129;

    /**
     * Error code associated with the library driver
     */
    public static final int DRIVER_ERROR = 3130;

    /**
     * Error code associated with an offline error
     */
    public static final int OFFLINE = 3131;

    /**
     * Error code associated with an pin input error
     */
    public static final int INVALID_PIN = 3132;

    /**
     * Error code associated with user cancellation
     */
    public static final int USER_CANCELLED = 3133;

    /**
     * Error code associated with card being removed prematurely
     */
    public static final int CARD_REMOVED_PREMATURELY = 3134;

    /**
     * Error code associated with a library operation being aborted
     */
    public static final int ABORTED = 3137;

    /**
     * Error code associated with the host decline during a transaction
     */
    public static final int HOST_DECLINE = 3138;

    /**
     * Error code associated with a voice authorization required
     */
    public static final int VOICE_AUTH = 3139;
    
    /**
     * Error code 3140 - Condition not supported
     */
    public static final int NOT_SUPPORTED = 3140;

    /**
     * Error code associated with a device being busy
     */
    public static final int DEVICE_BUSY = 3141;

    /**
     * Error code associated with a bad mac
     */
    public static final int BAD_MAC = 3142;

    /**
     * Error code associated with the library returning without a response
     */
    public static final int LIB_NO_RESPONSE = 3102;

    /**
     * Error code associated with a requested operation timing out
     */
    public static final int OPERATION_TIMEOUT = 8003;

    /**
     * Error code associated with a broken channel
     */
    public static final int CHANNEL_BROKEN = 8004;

    /**
     * Error code associated with an attempt to open a lane that is already opening
     */
    public static final int LANE_ALREADY_OPENING = 8007;

    /**
     * Error code associated with the POS SDK encountering an override that will determine the payment outcome
     */
    public static final int POS_FLOW_OVERRIDE = 8006;

    /**
     * Carries no description; of the 80xx codes, 8006 and 8008 are listed after 8007.
     */
    public static final int POS_AID_SELECTION_NOT_SUPPORTED = 8008;

    /**
     * Returns the action that should be taken to accept or reject the last transaction
     * based on the error code given
     *
     * @param errorCode The code representing the error; should be one of the associated
     *                  error codes
     * @return The action to take on the last transaction
     */
    public static String getDefaultDecision(int errorCode)
    {
        // Every code not listed in isRejectDecisionByDefault, including unknown values, maps to
        // "ERROR".
        String behavior = "ERROR";

        if (isRejectDecisionByDefault(errorCode))
        {
            behavior = "REJECT";
        }

        return behavior;
    }

    /**
     * Only card removed prematurely, chip decline, user cancelled and aborted reject by default;
     * every other code, unknown ones included, returns false.
     */
    public static boolean isRejectDecisionByDefault(int errorCode)
    {
        boolean rejectByDefault = false;

        switch (errorCode)
        {
            case ErrorCodes.CARD_REMOVED_PREMATURELY:
            case ErrorCodes.CHIP_DECLINE:
            case ErrorCodes.USER_CANCELLED:
            case ErrorCodes.ABORTED:
                rejectByDefault = true;
                break;
        }

        return rejectByDefault;
    }

    /**
     * Returns true whether the error code supplied is an error representing a cancellation
     *
     * @param errorCode The error code to check against cancellation error types
     * @return True if the error code indicates a cancellation; result for no error code
     * is unspecified
     */
    public static boolean isCancellationErrorCode(final int errorCode)
    {
        boolean isCancellationErrorCode = false;

        // The cancellation codes are a subset of the reject-by-default codes, so every
        // cancellation also rejects by default.
        switch (errorCode)
        {
            case ErrorCodes.USER_CANCELLED:
            case ErrorCodes.ABORTED:
                isCancellationErrorCode = true;
                break;
        }

        return isCancellationErrorCode;
    }

}
