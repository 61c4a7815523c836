package com.valrefen.poilib.usb;

/**
 * Result of a filter's device search: connected, permission asked (search again once granted),
 * a known device set up wrongly, or nothing usable found.
 */
public enum UsbDeviceConnection {
    CONNECTED,
    ATTEMPTED,
    /**
     * The device is recognised but set up so that it cannot be used.
     */
    INVALID,
    FAILED
}
