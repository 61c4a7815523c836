package com.ingenicojp.pos;

/**
 * Stand-in for the Ingenico Japan POS SDK's result codes (vendor SDK, not served by any registry).
 */
public enum ResultCode {
    RES_SUCCESS(0), RES_DECLINED(1), RES_CANCELLED(2), RES_ERROR(9);

    private final int value;

    ResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
