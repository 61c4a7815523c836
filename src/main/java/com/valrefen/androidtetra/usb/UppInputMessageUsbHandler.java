/*
 * Feeds UPP message input from a USB CDC device, and closing the handler closes that device.
 */
package com.valrefen.androidtetra.usb;

import com.valrefen.upp.UppInputMessageHandler;
import com.valrefen.upp.UppMessageDebugLogger;

/**
 * The input message handler over USB
 */
@SuppressWarnings("unused")
public final class UppInputMessageUsbHandler extends UppInputMessageHandler
{
    private UsbCdcDevice cdcDevice;

    UppInputMessageUsbHandler(UsbCdcDevice cdcDevice, UppMessageDebugLogger logger)
    {
        super(logger);
        this.cdcDevice = cdcDevice;
    }

    @Override
    public int readIntoBuffer()
    {
        // Fills the inherited readBuffer and returns the byte count, 0 for an empty transfer, or
        // -1 when the request cannot be queued or awaited.
        return this.cdcDevice.read(this.readBuffer);
    }

    @Override
    public void closeInternal()
    {
        this.cdcDevice.close();
    }
}
