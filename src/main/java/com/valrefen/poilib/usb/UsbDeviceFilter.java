package com.valrefen.poilib.usb;

/**
 * Searches the attached USB devices for one of its kind and reports it through its callbacks.
 */
public interface UsbDeviceFilter {
    /**
     * Returning CONNECTED or ATTEMPTED stops UsbConnectionHelper from trying further filters.
     */
    UsbDeviceConnection findDevice();

    void cancel();
}
