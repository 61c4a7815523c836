/*
 * Checked exception that carries an integer error code along with the message and an optional
 * cause. Every constructor passes through the four-argument one, which defaults the code to
 * ErrorCodes.UNKNOWN_ERROR and the cause to null.
 */
package com.valrefen.poilib;

public class PoiLibFailureException extends Exception {
    private final int errorCode;

    public PoiLibFailureException(String message) {
        this(message, ErrorCodes.UNKNOWN_ERROR);
    }

    public PoiLibFailureException(String message, int errorCode) {
        this(message, errorCode, null);
    }

    public PoiLibFailureException(String message, Throwable throwable) {
        this(message, ErrorCodes.UNKNOWN_ERROR, throwable);
    }

    public PoiLibFailureException(String message, int errorCode, Throwable throwable) {
        super(message, throwable);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
