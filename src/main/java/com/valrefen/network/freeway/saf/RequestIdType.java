/*
 * Maps the kinds of SAF request ID (none, real, SAF) to fixed integer codes and converts stored
 * codes back to constants.
 */
package com.valrefen.network.freeway.saf;

public enum RequestIdType {
    SAFRIT_NONE(0),
    SAFRIT_REAL(1),
    SAFRIT_SAF(2);

    private final int value;

    private RequestIdType(int value) {
        this.value = value;
    }

    /**
     * Scans every constant in declaration order. For example, 2 returns SAFRIT_SAF, while 3
     * matches nothing and throws IllegalArgumentException.
     */
    public static RequestIdType getRequestIdType(final int value) {
        for (RequestIdType requestIdType : values()) {
            if (requestIdType.getValue() == value) {
                return requestIdType;
            }
        }
        throw new IllegalArgumentException("RequestIdType not found for: " + value);
    }

    public int getValue() {
        return value;
    }
}
