package com.valrefen.androidtetra.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * A helper class to facilitate USB devices
 *
 * @deprecated This class is deprecated, and your application should approach USB device detection
 * in the way it sees fit.
 */
@SuppressWarnings("unused")
@Deprecated
//TODO delete this class
public class UsbHelper
{
    /**
     * Enumerate ALL connected USB devices that the system knows about. For each device that
     * matches your valid usb device criteria, a {@link UsbEventCallbacks#onDeviceReady(UsbDevice)}
     * event is triggered directly if permission has already been granted; otherwise permission to
     * use the device is requested from the user, and the result is delivered through
     * {@link UsbEventBroadcastReceiver}.
     *
     * @deprecated This method is deprecated, and your application should approach USB device
     * detection in the way it sees fit.
     */
    @Deprecated
    public static void checkForUsbDevices(Context context, UsbDeviceValidator validDeviceCriteria, UsbEventCallbacks callback)
    {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without the USB service there is nothing to check.
        if (manager == null)
        {
            return;
        }

        for (UsbDevice device : manager.getDeviceList().values())
        {
            if (validDeviceCriteria.isValidUsbDevice(device))
            {
                // Devices already permitted are reported at once; the rest report later through
                // the broadcast receiver's permission event.
                if (manager.hasPermission(device))
                {
                    callback.onDeviceReady(device);
                }
                else
                {
                    manager.requestPermission(device, UsbEventBroadcastReceiver.getPermissionIntent(context));
                }
            }
        }
    }
}
