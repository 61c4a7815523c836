/*
 * Writes raw bytes to a USB printer. Each call walks the attached devices, picks the first
 * printer-class interface with a bulk OUT endpoint, opens a new connection, sends the data in one
 * bulk transfer and closes the connection again. No connection outlives a call.
 */
package me.torvilix.epos.hardware.weight;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import me.torvilix.epos.ePOSApplication;

/**
 * Raw output to the first attached USB printer (interface class 7), through its bulk OUT endpoint.
 */
public class USB_Print {

    private static USB_Print instance;

    public static USB_Print getInstance() {
        if (instance == null) {
            instance = new USB_Print();
        }
        return instance;
    }

    /**
     * Returns false when the USB manager or its device list is missing, no printer-class interface
     * with a bulk OUT endpoint is attached, or the device can't be opened.
     */
    public boolean sendMessageToPoint(byte[] data) {
        UsbManager manager = (UsbManager) ePOSApplication.context.getSystemService(Context.USB_SERVICE);
        if (manager == null || manager.getDeviceList() == null) return false;
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(e);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK || ep.getDirection() != UsbConstants.USB_DIR_OUT) continue;
                    // The first matching endpoint decides the result; later devices aren't tried
                    // after a failure here.
                    UsbDeviceConnection connection = manager.openDevice(device);
                    if (connection == null) return false;
                    try {
                        connection.claimInterface(usbInterface, true);
                        // bulkTransfer returns the number of bytes sent, or a negative value on
                        // failure, and waits at most 5000 ms; any non-negative count, even 0,
                        // counts as sent.
                        return connection.bulkTransfer(ep, data, data.length, 5000) >= 0;
                    } finally {
                        connection.releaseInterface(usbInterface);
                        connection.close();
                    }
                }
            }
        }
        return false;
    }
}
