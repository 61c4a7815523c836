package com.valrefen.androidtetra.usb;

import android.hardware.usb.UsbDevice;

/**
 * Set of callbacks for when a USB event occurs
 *
 * @see UsbEventBroadcastReceiver
 * @deprecated This interface is deprecated, and your application should approach USB device
 * detection in the way it sees fit.
 */
@Deprecated
@SuppressWarnings("unused")
public interface UsbEventCallbacks
{
    //TODO delete this class
    /**
     * Triggered by a UsbManager.ACTION_USB_DEVICE_ATTACHED intent
     *
     * @param device Unique object that can be passed to create a UsbDeviceConnection
     */
    void onDeviceAttached(UsbDevice device);

    /**
     * Triggered by a UsbManager.ACTION_USB_DEVICE_DETACHED intent
     *
     * @param device Unique object that details which device was removed
     */
    void onDeviceDetached(UsbDevice device);

    /**
     * Triggered by a ACTION_USB_PERMISSION intent indicating that the user has granted permission
     * to use the USB device
     *
     * @param device Unique object that can be passed to create a UsbDeviceConnection
     */
    void onDeviceReady(UsbDevice device);

    /**
     * Triggered by a ACTION_USB_PERMISSION intent indicating that the user has denied permission
     * to use the USB device
     *
     * @param device The device for which permission was denied; may be null
     */
    void onUnableToConnect(UsbDevice device);
}
