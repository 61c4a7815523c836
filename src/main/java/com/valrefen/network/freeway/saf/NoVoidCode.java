/*
 * Void permission codes, each tied to an int value that getNoVoidCode maps back to the constant.
 */
package com.valrefen.network.freeway.saf;

/**
 * SAF void code.
 */
public enum NoVoidCode {
    SAFVC_VOID_PERMITTED(0),
    SAFVC_VOID_REQUEST(1);

    private final int value;

    NoVoidCode(final int value) {
        this.value = value;
    }

    /**
     * Scans every constant for a matching value, so 1 returns SAFVC_VOID_REQUEST while 2 throws
     * IllegalArgumentException.
     */
    public static NoVoidCode getNoVoidCode(final int value) {
        for (final NoVoidCode no_void_code : NoVoidCode.values()) {
            if (no_void_code.getValue() == value) {
                return no_void_code;
            }
        }

        throw new IllegalArgumentException("No Void Code not found for: " + value);
    }

    public int getValue() {
        return value;
    }
}
