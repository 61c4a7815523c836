package com.valrefen.androidtetra.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.usb.UsbDeviceConnection;
import com.valrefen.poilib.usb.UsbDeviceFilter;
import com.valrefen.poilib.usb.UsbDeviceInfo;

import java.util.Map;

/**
 * Scans attached USB devices and either reports a usable Tetra, asks the user for USB permission,
 * or reports an HID-configured unit.
 */
public class UsbTetraDeviceFilter implements UsbDeviceFilter {
    /**
     * Broadcast action attached to the permission request. Whoever handles the user's answer must
     * listen for this same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.valrefen.USB_PERMISSION";

    private final Context context;
    private final com.valrefen.poilib.usb.UsbEventCallbacks callbacks;
    private final UsbTetraDeviceValidator validator;

    /**
     * Creates a UsbDeviceFilter that filters by Tetra vendor and product ID's.
     * @param context the Android application context
     * @param eventCallbacks set the callbacks to invoke from input events
     */
    public UsbTetraDeviceFilter(Context context, com.valrefen.poilib.usb.UsbEventCallbacks eventCallbacks, Logger logger) {
        // The cast passes an array holding one null element, not a null array.
        this(context, eventCallbacks, logger, (UsbDeviceInfo)null);
    }

    public UsbTetraDeviceFilter(Context context, com.valrefen.poilib.usb.UsbEventCallbacks eventCallbacks, Logger logger, UsbDeviceInfo... additionalDevices) {
        this.context = context;
        this.callbacks = eventCallbacks;
        this.validator = new UsbTetraDeviceValidator(logger, additionalDevices);
    }

    @Override
    public UsbDeviceConnection findDevice() {
        // A null service is treated as no USB host support.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            // This device does not support USB Host mode.
            return UsbDeviceConnection.FAILED;
        }

        Map<String, UsbDevice> devices = manager.getDeviceList();

        // Devices reported as NOT_SUPPORTED match neither case, so the scan moves on. The first
        // VALID or INVALID device ends the scan. With no devices, the result is FAILED.
        for (UsbDevice device : devices.values()) {
            switch (validator.isValidUsbDevice(new UsbDeviceInfo(device.getVendorId(), device.getProductId()))) {
                case VALID:
                {
                    if (manager.hasPermission(device)) {
                        // The device and manager are handed to UsbTetraDevice, which opens the
                        // connection only when a driver is requested.
                        callbacks.onDeviceConnected(new UsbTetraDevice(manager, device));
                        return UsbDeviceConnection.CONNECTED;
                    } else {
                        PendingIntent permissionIntent = getPermissionIntent(context);
                        manager.requestPermission(device, permissionIntent);
                        // The result arrives later through the ACTION_USB_PERMISSION broadcast.
                        // findDevice must be called again once permission is granted.
                        return UsbDeviceConnection.ATTEMPTED;
                    }
                }
                case INVALID:
                {
                    return UsbDeviceConnection.INVALID;
                }
            }
        }

        return UsbDeviceConnection.FAILED;
    }

    @Override
    public void cancel() {
        // The Usb process is synchronous, so there isn't anything to cancel asynchronously.
    }

    private PendingIntent getPermissionIntent(Context context) {
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= 31) {
            // Mutable so the system can add the device and granted extras. Older SDKs get no flags.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, 0, intent, 0);
        }
    }
}
