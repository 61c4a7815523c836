/*
 * Gives the SAF completion states stable integer codes numbered 1 to 4 and converts stored codes
 * back to constants.
 */
package com.valrefen.network.freeway.saf;

public enum SafCompletionStatus {
    SAFCS_PENDING(1),
    SAFCS_COMPLETE(2),
    SAFCS_VOIDING(3),
    SAFCS_VOIDED(4);

    private final int value;

    private SafCompletionStatus(int value) {
        this.value = value;
    }

    /**
     * Scans every constant. No state has code 0, so 0 or 5 throws IllegalArgumentException rather
     * than returning null.
     */
    public static SafCompletionStatus getCompletionStatus(final int value) throws IllegalArgumentException {
        for (SafCompletionStatus safCompletionStatus : values()) {
            if (safCompletionStatus.getValue() == value) {
                return safCompletionStatus;
            }
        }
        throw new IllegalArgumentException("Completion Status not found for: " + value);
    }

    public int getValue() {
        return value;
    }
}
