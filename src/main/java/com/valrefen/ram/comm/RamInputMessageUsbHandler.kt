/*
 * Supplies bytes from a USB CDC device: each read fills the inherited readBuffer, and closing the
 * handler closes the device.
 */
package com.valrefen.ram.comm

import com.valrefen.ram.usb.UsbRamCdcDevice

internal class RamInputMessageUsbHandler(
    private val cdcDevice: UsbRamCdcDevice,
    logger: RamMessageDebugLogger
) : RamInputMessageHandler(logger) {
    override fun readIntoBuffer(): Int {
        return cdcDevice.read(readBuffer)
    }

    override fun closeInternal() {
        cdcDevice.close()
    }
}
