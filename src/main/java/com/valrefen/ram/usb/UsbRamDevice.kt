/*
 * Builds the driver for a USB RAM device. getDeviceDriver() opens the UsbDevice through
 * UsbManager, wraps the connection in a UsbRamCdcDevice and opens it. It then joins an input
 * handler reading from that device and an output handler writing through UsbOutputStream into a
 * RamChannel, which it hands to RamDeviceDriver. A failed open closes the connection and surfaces
 * as PoiDeviceConnectionError, so callers never get a driver over an unopened interface.
 */
package com.valrefen.ram.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.valrefen.poilib.PoiDeviceConnectionError
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.ram.RamDevice
import com.valrefen.ram.RamDeviceDriver
import com.valrefen.ram.RamDeviceFeatures
import com.valrefen.ram.comm.RamChannel
import com.valrefen.ram.comm.RamInputMessageUsbHandler
import com.valrefen.ram.comm.RamMessageDebugLogger
import com.valrefen.ram.comm.RamOutputMessageHandler
import java.io.IOException
import java.io.OutputStream

class UsbRamDevice(private val device: UsbDevice, private val manager: UsbManager) : RamDevice() {
    companion object {
        /**
         * Timeout in milliseconds for each write that UsbOutputStream hands to the CDC device.
         */
        private const val TIMEOUT_MILLIS = 5000
    }

    private val usbProperties: UsbRamDeviceProperties =
        UsbRamDeviceProperties(device)

    override fun getProperties(): UsbRamDeviceProperties = usbProperties

    /**
     * A new default feature set is returned on every call.
     */
    override fun getFeatures(): RamDeviceFeatures = RamDeviceFeatures()

    @Throws(PoiDeviceConnectionError::class)
    override fun getDeviceDriver(): PoiDeviceDriver {
        // openDevice() returns null when the device cannot be opened; that null is passed on and
        // caught by the open check below.
        val connection = manager.openDevice(device)
        return connectToUsbDriver(connection)
    }

    @Throws(PoiDeviceConnectionError::class)
    private fun connectToUsbDriver(connection: UsbDeviceConnection?): PoiDeviceDriver {
        // Each call replaces serialInterface, so it refers to the most recent connection attempt.
        serialInterface = UsbRamCdcDevice(device, connection)

        // When the connection is null, open() fails and the error below is thrown.
        if (!serialInterface.open()) {
            connection?.close()
            throw PoiDeviceConnectionError(
                PoiDeviceConnectionError.Type.SOCKET_ERROR,
                "Could not open USB serial interface"
            )
        }

        val readHandler =
            RamInputMessageUsbHandler(serialInterface, RamMessageDebugLogger(true))
        val writeHandler =
            RamOutputMessageHandler(UsbOutputStream(serialInterface), RamMessageDebugLogger(false))
        val deviceChannel = RamChannel(readHandler, writeHandler,3000)

        return RamDeviceDriver(deviceChannel, this)
    }

    private lateinit var serialInterface: UsbRamCdcDevice

    class UsbOutputStream(private val serialDevice: UsbRamCdcDevice) : OutputStream() {
        @Throws(IOException::class)
        override fun write(b: ByteArray, start: Int, length: Int) {
            // Only the requested slice is copied and sent, so write(bytes, 2, 3) sends 3 bytes;
            // OutputStream.write(ByteArray) reaches here with the full range.
            serialDevice.write(b.copyOfRange(start, start + length), TIMEOUT_MILLIS);
        }
        @Throws(IOException::class)
        override fun write(b: Int) {
            throw IOException("Should not be called since we aren't writing individual bytes.")
        }
    }
}
