package com.valrefen.androidtetra.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.valrefen.poilib.PoiDeviceConnectionError;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.storage.LocalStorage;
import com.valrefen.upp.AbstractUppDevice;
import com.valrefen.upp.UppChannel;
import com.valrefen.upp.UppDeviceDriver;
import com.valrefen.upp.UppInputMessageStreamHandler;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageDebugLogger;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppOutputMessageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * UppDevice implementation over Bluetooth. This class requires use of Android APIs.
 */
@SuppressWarnings("unused")
public final class UppBluetoothDevice extends AbstractUppDevice
{
    /**
     * Each instance targets one paired device; the socket and channel below are replaced on every
     * driver request.
     */
    private final BluetoothDevice device;
    private final UppBluetoothDeviceProperties props;
    /**
     * Set only while a connection attempt or driver is live; cleanup() resets it to null.
     */
    private BluetoothSocket conn;
    private UppChannel channel;

    /**
     * Creates a Bluetooth Android device, but does not connect
     *
     * @param device The {@link BluetoothDevice} to target
     */
    public UppBluetoothDevice(BluetoothDevice device)
    {
        this.device = device;
        this.props = new UppBluetoothDeviceProperties(device);
    }

    @Override
    public UppBluetoothDeviceProperties getProperties()
    {
        return this.props;
    }

    /**
     * Connect to the Bluetooth device and perform a soft reset. If the reset fails, the device
     * is treated as unsupported.
     *
     * @return a configured UPP device driver
     */
    @Override
    public PoiDeviceDriver getDeviceDriver() throws PoiDeviceConnectionError
    {
        try
        {
            // Make sure we clean up anything that may have been left open
            cleanup();

            // Uses the first advertised service UUID; a device reporting no UUIDs fails here
            // before any socket exists.
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null || uuids.length == 0)
            {
                throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not connect to Bluetooth socket.");
            }
            UUID uuid = uuids[0].getUuid();
            conn = device.createRfcommSocketToServiceRecord(uuid);
            // Blocks until the RFCOMM link is up; an IOException ends in the SOCKET_ERROR branch
            // below.
            conn.connect();
            setupChannel(conn.getInputStream(), conn.getOutputStream());

            // Get the driver
            UppDeviceDriver driver = new UppDeviceDriver(this.channel, this);

            // Attempt a soft reset; failure means the device is not supported
            if (!channel.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD))
            {
                // The channel is closed before throwing so a rejected device leaves no open socket
                // behind.
                cleanup();
                throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.INVALID_DEVICE, "This device is not supported.");
            }

            return driver;
        }
        catch (IOException e)
        {
            // Any half-opened socket or channel from this attempt is released before the error is
            // reported.
            cleanup();
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not connect to Bluetooth socket.");
        }
    }

    /**
     * Connect to the Bluetooth device and perform a soft reset. If the reset fails, the device
     * is treated as unsupported.
     *
     * @param deviceKey A key to store device information
     * @return a configured UPP device driver
     * @deprecated Use {@link #getDeviceDriver()} instead.
     */
    @Deprecated
    public PoiDeviceDriver getDeviceDriver(LocalStorage storage, String deviceKey) throws PoiDeviceConnectionError
    {
        try
        {
            // Make sure we clean up anything that may have been left open
            cleanup();

            // Same connect sequence as getDeviceDriver(); the two methods differ only in how the
            // driver is built.
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null || uuids.length == 0)
            {
                throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not connect to Bluetooth socket.");
            }
            UUID uuid = uuids[0].getUuid();
            conn = device.createRfcommSocketToServiceRecord(uuid);
            conn.connect();
            setupChannel(conn.getInputStream(), conn.getOutputStream());

            // Get the driver
            UppDeviceDriver driver = new UppDeviceDriver(storage, channel, this, deviceKey);

            // Attempt a soft reset; failure means the device is not supported
            if (!channel.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD))
            {
                cleanup();
                throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.INVALID_DEVICE, "This device is not supported.");
            }

            return driver;
        }
        catch (IOException e)
        {
            cleanup();
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not connect to Bluetooth socket.");
        }
    }

    /**
     * Closing the channel is expected to close the socket too, since the channel was handed it;
     * the socket is closed directly only when no channel was built.
     */
    private void cleanup()
    {
        if (channel != null)
        {
            channel.close();
        }
        else if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Both references are cleared even when close failed, so the next attempt starts fresh.
        channel = null;
        conn = null;
    }

    private void setupChannel(InputStream is, OutputStream os)
    {
        UppInputMessageStreamHandler inputStream = new UppInputMessageStreamHandler(is, new UppMessageDebugLogger(true));
        UppOutputMessageHandler outputStream = new UppOutputMessageHandler(os, new UppMessageDebugLogger(false));
        // 3000 is passed to the channel as its timeout value.
        this.channel = new UppChannel(inputStream, outputStream, 3000);
        // Gives the channel ownership of the socket so that closing the channel also releases the
        // connection.
        this.channel.setChannelSocket(conn);
    }
}
