/*
 * Response outcome of a SAF request, with integer codes 1 to 5. Code 1, no response, is the state
 * that SafDatabase.getRecordsToReplay selects for replay.
 */
package com.valrefen.network.freeway.saf;

public enum SafResponseStatus {
    SAFRS_NO_RESPONSE(1),
    SAFRS_OFFLINE_INCOMPLETE(2),
    SAFRS_ONLINE_INCOMPLETE(3),
    SAFRS_ONLINE_COMPLETE(4),
    SAFRS_OFFLINE_COMPLETE(5);

    private final int value;

    private SafResponseStatus(int value) {
        this.value = value;
    }

    /**
     * Scans every constant. Codes outside 1 to 5, such as 0, throw IllegalArgumentException.
     */
    public static SafResponseStatus getResponseStatus(final int value) throws IllegalArgumentException {
        for (SafResponseStatus responseStatus : values()) {
            if (responseStatus.getValue() == value) {
                return responseStatus;
            }
        }
        throw new IllegalArgumentException("Completion Status not found for: " + value);
    }

    public int getValue() {
        return value;
    }
}
