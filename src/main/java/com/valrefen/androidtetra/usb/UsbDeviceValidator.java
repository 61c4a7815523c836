package com.valrefen.androidtetra.usb;

import android.hardware.usb.UsbDevice;

/**
 * A helper class to check if a found USB device is valid
 *
 * @see UsbHelper
 * @deprecated This class is deprecated, and your application should approach USB device
 * detection in the way it sees fit.
 */
@Deprecated
@FunctionalInterface
@SuppressWarnings("unused")
//TODO delete this class
public interface UsbDeviceValidator
{
    /**
     * Return true to let UsbHelper handle the device.
     */
    boolean isValidUsbDevice(UsbDevice device);
}
