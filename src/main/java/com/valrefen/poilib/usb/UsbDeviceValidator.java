package com.valrefen.poilib.usb;

/**
 * Tells whether a USB device (by its ids) is one that a driver supports.
 */
public interface UsbDeviceValidator {
    /**
     * Gets only the vendor and product ids, so two units of one model look the same.
     */
    UsbDeviceStatus isValidUsbDevice(UsbDeviceInfo usbDevice);
}
