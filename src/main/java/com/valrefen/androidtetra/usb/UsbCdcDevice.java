/*
 * Talks to a USB CDC device over one CDC data interface using bulk transfers. open must succeed
 * before read or write: it claims the first data-class interface and takes its bulk IN endpoint
 * for reading and its bulk OUT endpoint for writing. read blocks on a single request that fills
 * the caller's buffer. write sends data in chunks of at most 16384 bytes. The connection passed in
 * belongs to this object from then on: a failed open drops it and close closes it.
 */
package com.valrefen.androidtetra.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

final class UsbCdcDevice
{
    private static final String TAG = "USB_CDC_DEVICE";
    private static final int DEFAULT_WRITE_BUFFER_SIZE = 16384;

    private UsbDevice device;
    private UsbDeviceConnection conn;
    private boolean opened;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    /**
     * Taken for one chunk at a time; it guards writeBuffer, which holds every chunk after the
     * first.
     */
    private final Object writeLock = new Object();
    private final byte[] writeBuffer;

    UsbCdcDevice(UsbDevice device, UsbDeviceConnection connection)
    {
        this.device = device;
        this.conn = connection;
        this.opened = false;
        this.writeBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];
    }

    boolean open()
    {
        // Once opened, further calls return true without claiming the interface again.
        if (this.opened)
        {
            // Already opened
            return true;
        }

        try
        {
            // Get the first CDC data interface
            this.dataInterface = this.device.getInterface(findFirstCDC(device));

            // Get access to communicate over this interface
            if (!this.conn.claimInterface(this.dataInterface, true))
            {
                throw new IOException("Could not claim control interface.");
            }

            // Assign the endpoints, the one we read from and the one we write to
            for (int i = 0, e = this.dataInterface.getEndpointCount(); i <= e - 1; ++i)
            {
                UsbEndpoint endpoint = this.dataInterface.getEndpoint(i);

                // If several bulk endpoints share a direction, the last one in index order is
                // kept; endpoints of other transfer types are ignored.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                {
                    this.readEndpoint = endpoint;
                }
                else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                {
                    this.writeEndpoint = endpoint;
                }
            }

            if (this.readEndpoint == null || this.writeEndpoint == null)
            {
                Log.i(TAG, "Interface does not have an IN or OUT interface");
                return false;
            }

            // We have successfully associated the IN and OUT interfaces, mark the device as opened
            this.opened = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to open USB CDC device", e);
            return false;
        }
        finally
        {
            // This runs on every failure, including the missing-endpoint return above, so close
            // then has nothing to release.
            if (!this.opened)
            {
                this.conn = null;
                this.readEndpoint = null;
                this.writeEndpoint = null;
            }
        }

        return this.opened;
    }

    private static int findFirstCDC(UsbDevice device)
    {
        // Returns -1 when no interface has the CDC data class.
        int index = -1;
        for (int i = 0, e = device.getInterfaceCount(); i < e; ++i)
        {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
            {
                index = i;
                break;
            }
        }

        return index;
    }

    void close()
    {
        // conn is null after a failed open or an earlier close, so a repeated close does nothing.
        if (this.conn != null)
        {
            this.conn.releaseInterface(this.dataInterface);
            this.conn.close();
            this.conn = null;
        }
    }

    int read(byte[] buffer)
    {
        // A new request is made for each call and closed in finally, whatever the outcome.
        UsbRequest request = new UsbRequest();
        try
        {
            request.initialize(this.conn, this.readEndpoint);
            ByteBuffer bufferWrapper = ByteBuffer.wrap(buffer);
            // From Android O the request uses the buffer's remaining space; older releases need
            // the explicit length, which here is the whole array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if (!request.queue(bufferWrapper))
                {
                    return -1;
                }
            }
            else
            {
                if (!request.queue(bufferWrapper, buffer.length))
                {
                    return -1;
                }
            }

            // requestWait blocks until a queued request completes, and the wrapper's position
            // gives the bytes received; a null result yields -1.
            if (this.conn.requestWait() != null)
            {
                final int numBytes = bufferWrapper.position();
                if (numBytes > 0)
                {
                    return numBytes;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                return -1;
            }
        }
        finally
        {
            request.close();
        }
    }

    int write(final byte[] src, final int timeout) throws IOException
    {
        // offset moves by what each transfer reports, so a partial send resumes at the next unsent
        // byte. An empty array returns 0. For example, 40000 bytes go out as 16384, 16384 and 7232
        // when each transfer completes.
        int offset = 0;
        while (offset < src.length)
        {
            synchronized (this.writeLock)
            {
                int length = Math.min(src.length - offset, this.writeBuffer.length);
                int writeLen;
                byte[] writeBuffer;
                // bulkTransfer reads from index 0, so the first chunk can be sent from src without
                // a copy.
                if (offset == 0)
                {
                    writeBuffer = src;
                    writeLen = length;
                }
                else
                {
                    System.arraycopy(src, offset, this.writeBuffer, 0, length);
                    writeBuffer = this.writeBuffer;
                    writeLen = length;
                }

                int amountWritten = this.conn.bulkTransfer(this.writeEndpoint, writeBuffer, writeLen, timeout);
                // A count of zero or less throws; bytes already sent stay sent.
                if (amountWritten <= 0)
                {
                    throw new IOException("Error writing " + length + " bytes at offset " + offset + " length=" + src.length);
                }

                offset += amountWritten;
            }
        }

        return offset;
    }
}
