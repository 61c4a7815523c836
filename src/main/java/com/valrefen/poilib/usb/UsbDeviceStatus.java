package com.valrefen.poilib.usb;

/**
 * What a validator makes of a USB device: usable, a known device set up wrongly, or not one of
 * its devices.
 */
public enum UsbDeviceStatus {
    VALID,
    /**
     * Unlike NOT_SUPPORTED, the device is of the validator's kind.
     */
    INVALID,
    NOT_SUPPORTED
}
