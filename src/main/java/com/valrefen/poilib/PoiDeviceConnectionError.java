/*
 * Checked exception thrown by PoiDevice.getDeviceDriver. It carries a message and a Type that
 * tells an invalid device apart from a socket error.
 */
package com.valrefen.poilib;

public final class PoiDeviceConnectionError extends Exception {
    private final Type errorType;

    public PoiDeviceConnectionError(final Type errorType, final String message) {
        super(message);
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return this.errorType;
    }

    public enum Type {
        INVALID_DEVICE,
        SOCKET_ERROR
    }
}
