/*
 * Opens a USB device's first CDC data interface and moves raw bytes over it. open() claims the
 * interface and picks one bulk IN and one bulk OUT endpoint. read() receives into a caller's array
 * through a queued UsbRequest, and write() sends an array in chunks through bulkTransfer. open()
 * must succeed before read or write, since both use the connection and endpoints it sets up, and
 * close() releases the interface and closes the connection that was passed in.
 */
package com.valrefen.ram.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import android.os.Build
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer

// Talks directly to the first CDC data interface of a USB device over its bulk endpoints.
class UsbRamCdcDevice(private val device: UsbDevice, private var conn: UsbDeviceConnection?) {
    /**
     * Set only when both endpoints were found, so a second open() returns true at once without
     * claiming the interface again.
     */
    private var opened = false
    private var dataInterface: UsbInterface? = null
    private var readEndpoint: UsbEndpoint? = null
    private var writeEndpoint: UsbEndpoint? = null
    /**
     * Shared staging buffer for every chunk after the first in write(), guarded by writeLock.
     */
    private val writeBuffer = ByteArray(DEFAULT_WRITE_BUFFER_SIZE)
    private val writeLock = Object()

    fun open(): Boolean {
        if (opened) return true

        try {
            // With no CDC data interface the index is -1; any exception from this block is caught
            // below, so open() returns false instead of throwing.
            dataInterface = device.getInterface(findFirstCDC(device))

            // Passing true as force lets Android detach a kernel driver that holds the interface.
            if (!conn!!.claimInterface(dataInterface, true)) {
                throw IOException("Could not claim control interface.")
            }

            // Endpoints matching neither test are ignored, and if several match, the last one
            // found is kept.
            for (i in 0 until dataInterface!!.endpointCount) {
                val ep = dataInterface!!.getEndpoint(i)
                if (ep.type == 2 && ep.direction == 0x80) {
                    readEndpoint = ep
                } else if (ep.type == 2 && ep.direction == 0) {
                    writeEndpoint = ep
                }

            }

            if(readEndpoint != null && writeEndpoint != null) {
                opened = true
            } else {
                Log.i("USB_CDC_DEVICE", "Interface does not have an IN or OUT interface")
            }
        } catch (e: Exception) {
            Log.e("USB_CDC_DEVICE", "Failed to open USB CDC device", e)
        } finally {
            // On any failure the connection and endpoints are dropped without being closed, so a
            // later close() does nothing; the caller closes the connection it passed in.
            if (!opened) {
                conn = null
                readEndpoint = null
                writeEndpoint = null
            }
        }

        return opened
    }

    fun close() {
        // Setting conn to null makes a second close() a no-op.
        conn?.let {
            it.releaseInterface(dataInterface)
            conn!!.close()
            conn = null
        }
    }

    // Reads by queueing an asynchronous UsbRequest and waiting for it, instead of a blocking bulkTransfer().
    fun read(dest: ByteArray): Int {
        val request = UsbRequest()
        try {
            request.initialize(conn, readEndpoint)
            val buf = ByteBuffer.wrap(dest)
            val queued =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    request.queue(buf)
                else
                    request.queue(buf, dest.size)
            if (!queued) {
                return -1
            }
            // requestWait() blocks until a queued request on this connection completes, and a null
            // result is reported as -1, the same as a failed queue.
            if (conn!!.requestWait() == null) {
                return -1
            }
            // The received count is taken from the buffer position, so a 64-byte dest that gets 20
            // bytes returns 20; the request is closed in finally on every path.
            val length = buf.position()
            return if (length <= 0) 0 else length
        } finally {
            request.close()
        }
    }

    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int): Int {
        var offset = 0
        // An empty src skips the loop and returns 0 with no transfer. For example, 20000 bytes
        // sent in full transfers go as 8192, 8192 and 3616 and return 20000; a short transfer only
        // moves offset by what was sent, and the next chunk starts there.
        while (offset < src.size) {
            val writeLength: Int
            val amtWritten: Int
            synchronized(writeLock) {
                writeLength = Math.min(src.size - offset, writeBuffer.size)
                val writeBuffer: ByteArray
                // The first chunk is sent straight from src because bulkTransfer reads from index
                // 0. Later chunks are copied to index 0 of the shared buffer, which is why the
                // copy and the transfer both sit inside the lock.
                if (offset == 0) {
                    writeBuffer = src
                } else {
                    System.arraycopy(src, offset, this.writeBuffer, 0, writeLength)
                    writeBuffer = this.writeBuffer
                }
                amtWritten = conn!!.bulkTransfer(
                    writeEndpoint,
                    writeBuffer,
                    writeLength,
                    timeout
                )
            }

            // A zero or negative result from bulkTransfer, as on failure or timeout, ends the
            // write with an IOException that names the failing offset.
            if (amtWritten <= 0) {
                throw IOException("Error writing $writeLength bytes at offset $offset length=${src.size}")
            }

            offset += amtWritten
        }
        return offset
    }

    companion object {
        /**
         * Caps each bulkTransfer at 8 KiB and sets the size of the staging buffer.
         */
        private val DEFAULT_WRITE_BUFFER_SIZE = 8 * 1024

        // Returns the index of the first CDC data interface, or -1 if there is none.
        private fun findFirstCDC(device: UsbDevice): Int {
            for (i in 0 until device.interfaceCount) {
                val dev = device.getInterface(i)
                if (dev.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                    return i
                }
            }
           return -1
        }
    }
}
