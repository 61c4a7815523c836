/*
 * Numbers the outcomes of SAF storage calls with integer codes, where 0 means no error, and
 * resolves stored codes back to constants.
 */
package com.valrefen.network.freeway.saf;

public enum SafErrorCode {
    NO_ERROR(0),
    SAF_ERROR_UNKNOWN_ERROR(1),
    SAF_ERROR_REQUEST_NOT_FOUND(2),
    SAF_ERROR_REQUEST_PENDING(3),
    SAF_ERROR_REQUEST_VOIDED(4),
    SAF_ERROR_REQUEST_VOIDING(5),
    SAF_ERROR_REQUEST_DECLINED(6),
    SAF_ERROR_REQUEST_NOT_VOIDABLE(7),
    /**
     * No constant has code 8, so the numbering jumps from 7 to 9 here.
     */
    SAF_ERROR_RECORD_LOCKED(9),
    SAF_ERROR_REQUEST_COMPLETE(10),
    SAF_ERROR_LOCK_BROKEN(11),
    SAF_ERROR_REPLAY_FAILED(12),
    SAF_ERROR_REPLAY_SKIPPED(13);

    private final int value;

    private SafErrorCode(int value) {
        this.value = value;
    }

    /**
     * Scans every constant. An unassigned code such as 8 or 14 throws IllegalArgumentException
     * instead of mapping to SAF_ERROR_UNKNOWN_ERROR.
     */
    public static SafErrorCode getErrorCode(final int value) {
        for (SafErrorCode safErrorCode : values()) {
            if (safErrorCode.getValue() == value) {
                return safErrorCode;
            }
        }
        throw new IllegalArgumentException("Error Code not found for: " + value);
    }

    public int getValue() {
        return value;
    }
}
