package com.valrefen.androidtetra.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;

/**
 * A helper class to register and receive USB events
 *
 */
@SuppressWarnings("unused")
@Deprecated
public class UsbEventBroadcastReceiver extends BroadcastReceiver
{
    //TODO delete this class

    private static final String ACTION_USB_PERMISSION = "com.valrefen.USB_PERMISSION";

    /**
     * Returns an IntentFilter that can be used to register with the BroadcastReceiver
     * (Note: defaults to ACTION_USB_PERMISSION, ACTION_USB_DEVICE_ATTACHED, and ACTION_USB_DEVICE_DETACHED)
     */
    public static IntentFilter getIntentFilter()
    {
        // Matches this receiver's permission action plus the system attach and detach broadcasts.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        return filter;
    }

    /**
     * Returns a PendingIntent that can be used for UsbManager.requestPermission()
     */
    public static PendingIntent getPermissionIntent(Context context)
    {
        // Request code 0; every permission request shares this one intent. It is mutable on
        // Android 12+ so the system can add the device and grant extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }


    private UsbEventCallbacks callbacks;
    private Logger logger;

    public UsbEventBroadcastReceiver(UsbEventCallbacks callbacks, Logger logger)
    {
        this.callbacks = callbacks;
        // The given logger is wrapped; every log call goes through the shim.
        this.logger = new LogShim(logger);
    }

    /**
     * Set the callbacks after instantiation. It is possible to receive a UsbEvent before
     * the callbacks are set, so check the log output.
     */
    public void setCallbacks(UsbEventCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Events arriving before callbacks are set are dropped and only logged.
        if (callbacks == null)
        {
            logger.log(LogLevel.WARN, null, "Received UsbEvent but don't have any callbacks registered!");
            return;
        }

        String action = intent.getAction();
        if (action == null)
        {
            return;
        }

        // Actions not listed here are ignored.
        switch (action)
        {
            case ACTION_USB_PERMISSION:
                this.handlePermissionEvent(this.callbacks, intent);
                break;
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                this.handleAddedEvent(this.callbacks, intent);
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                this.handleRemovedEvent(this.callbacks, intent);
                break;
        }
    }

    public void handleAddedEvent(UsbEventCallbacks callbacks, Intent intent)
    {
        this.logger.log(LogLevel.INFO, null, "USB device was added!");
        callbacks.onDeviceAttached((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
    }

    public void handleRemovedEvent(UsbEventCallbacks callbacks, Intent intent)
    {
        logger.log(LogLevel.INFO, null, "USB device was removed!");
        callbacks.onDeviceDetached((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
    }

    public void handlePermissionEvent(UsbEventCallbacks callbacks, Intent intent)
    {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Permission counts as granted only when the flag is true and a device is present;
        // otherwise onUnableToConnect runs, possibly with null.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null)
        {
            logger.log(LogLevel.INFO, null, "User granted USB device permission!");
            callbacks.onDeviceReady(device);
        }
        else
        {
            logger.log(LogLevel.INFO, null, "User denied USB device permission!");
            callbacks.onUnableToConnect(device);
        }
    }
}
