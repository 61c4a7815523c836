/*
 * Two-state lock flag for a SAF record, stored as 0 (not locked) or 1 (locked). getLockStatus
 * throws IllegalArgumentException for any other code.
 */
package com.valrefen.network.freeway.saf;

public enum SafLockStatus {
    SAFLS_NOT_LOCKED(0),
    SAFLS_LOCKED(1);

    private final int value;

    private SafLockStatus(int value) {
        this.value = value;
    }

    public static SafLockStatus getLockStatus(final int value) {
        for (SafLockStatus safLockStatus : values()) {
            if (safLockStatus.getValue() == value) {
                return safLockStatus;
            }
        }
        throw new IllegalArgumentException("Lock Status not found for: " + value);
    }

    public int getValue() {
        return value;
    }
}
