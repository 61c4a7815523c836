package com.valrefen.androidtetra.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.valrefen.poilib.PoiDeviceConnectionError;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorage;
import com.valrefen.upp.AbstractUppDevice;
import com.valrefen.upp.UppChannel;
import com.valrefen.upp.UppDeviceDriver;
import com.valrefen.upp.UppMessageDebugLogger;
import com.valrefen.upp.UppOutputMessageHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Opens a USB-attached Tetra as a CDC serial port and wraps it in a UPP channel and driver. The
 * serialInterface field is replaced on every connect, so only the most recent connection is kept.
 */
public class UsbTetraDevice extends AbstractUppDevice {

    /**
     * Write timeout used by UsbOutputStream. It applies per write call, not per message.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private final UsbDevice device;
    private final UsbDeviceProperties properties;
    private final UsbManager manager;
    private UsbCdcDevice serialInterface;

    /**
     * Sets up the device with the given USB device handle.
     *
     * @param device the USB HOST device
     * @deprecated Use {@link #UsbTetraDevice(UsbManager, UsbDevice)} instead.
     */
    @Deprecated
    public UsbTetraDevice(UsbDevice device) {
        // The cast selects the two-argument constructor. Without a manager, getDeviceDriver() and
        // getDeviceDriver(LocalStorage, String) throw until a manager-taking overload is used.
        this((UsbManager)null, device);
    }

    /**
     * Sets up the device with the given USB device handle.
     *
     * @param manager the Usb manager
     * @param device the USB HOST device
     */
    public UsbTetraDevice(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
        properties = new UsbDeviceProperties(device);
    }

    @Override
    public PoiDeviceProperties getProperties() {
        return properties;
    }

    @Override
    public PoiDeviceDriver getDeviceDriver() throws PoiDeviceConnectionError {
        // Checked before openDevice, so a missing manager fails as a connection error rather than
        // a NullPointerException.
        if (manager == null)
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Valid UsbManager is required!");

        return connectToUsbDriver(manager.openDevice(device));
    }

    /**
     * Shared open path. An error is thrown when open() fails, and the connection is closed first if
     * a connection object exists.
     */
    private UppDeviceDriver connectToUsbDriver(UsbDeviceConnection connection) throws PoiDeviceConnectionError {
        serialInterface = new UsbCdcDevice(device, connection);
        boolean initializeResult = serialInterface.open();
        if (!initializeResult) {
            if (connection != null)
                connection.close();
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not open USB serial interface");
        }

        // The logger flag is true for the input side and false for the output side, so debug
        // output tells the two directions apart.
        UppInputMessageUsbHandler inputHandler = new UppInputMessageUsbHandler(serialInterface, new UppMessageDebugLogger(true));
        UppOutputMessageHandler outputMessageHandler = new UppOutputMessageHandler(new UsbOutputStream(serialInterface), new UppMessageDebugLogger(false));
        // 3000 is passed to the channel as-is. It is separate from the 5000 ms USB write timeout.
        UppChannel channel = new UppChannel(inputHandler, outputMessageHandler, 3000);

        return new UppDeviceDriver(channel, this);
    }

    /**
     * Opens the USB serial interface of the device.
     *
     * @param manager the system's USB manager
     * @deprecated The {@link #getDeviceDriver()} handles opening the device,
     * so it should not be manually invoked in most cases.
     */
    @Deprecated
    public void connect(UsbManager manager) {
        // Unlike connectToUsbDriver, a failed open here is only closed and not reported. Callers
        // can't tell whether it worked.
        UsbDeviceConnection connection = manager.openDevice(device);
        serialInterface = new UsbCdcDevice(device, connection);
        boolean initializeResult = serialInterface.open();
        if (!initializeResult && connection != null) {
            connection.close();
        }
    }

    /**
     * Builds channel using the serialInterface.
     *
     * @return channel
     * @deprecated Use {@link #getDeviceDriver()} instead.
     */
    @Deprecated
    public UppChannel getChannel() {
        // Builds on whatever serialInterface was left by an earlier connect. It does not open the
        // device itself.
        UppInputMessageUsbHandler inputHandler = new UppInputMessageUsbHandler(serialInterface, new UppMessageDebugLogger(true));
        UppOutputMessageHandler outputMessageHandler = new UppOutputMessageHandler(new UsbOutputStream(serialInterface), new UppMessageDebugLogger(false));
        return new UppChannel(inputHandler, outputMessageHandler, 3000);
    }

    /**
     * Gets the device driver for the device.
     *
     * @param manager the system's UsbManager
     * @return a device driver for the Tetra
     * @throws PoiDeviceConnectionError if an error occurs while connecting
     * @deprecated Use {@link #getDeviceDriver()} instead.
     */
    @Deprecated
    public PoiDeviceDriver getDeviceDriver(UsbManager manager) throws PoiDeviceConnectionError {
        return connectToUsbDriver(manager.openDevice(device));
    }

    /**
     * Gets the device driver for the device, using the given local storage.
     *
     * @param manager usb manager
     * @param path    local storage
     * @param rsaKey  rsa key
     * @return devicedriver for the tetra
     * @throws PoiDeviceConnectionError if an error occurs while connecting
     * @deprecated Use {@link #getDeviceDriver()} instead.
     */
    @Deprecated
    public PoiDeviceDriver getDeviceDriver(UsbManager manager, LocalStorage path, String rsaKey) throws PoiDeviceConnectionError {
        return connectToUsbDriver(manager.openDevice(device), path, rsaKey);
    }

    /**
     * Gets the device driver for the device, using the given local storage.
     *
     * @param pathProvider     local storage
     * @param rsaKey           RSA key
     * @return the device driver
     * @throws PoiDeviceConnectionError if an error occurs while connecting
     * @deprecated Use {@link #getDeviceDriver()} instead.
     */
    @Deprecated
    public PoiDeviceDriver getDeviceDriver(LocalStorage pathProvider, String rsaKey) throws PoiDeviceConnectionError {
        if (manager == null)
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Valid UsbManager is required!");

        return connectToUsbDriver(manager.openDevice(device), pathProvider, rsaKey);
    }

    /**
     * Same steps as the two-argument connectToUsbDriver, but the driver is also given local
     * storage and the RSA key.
     */
    @Deprecated
    private UppDeviceDriver connectToUsbDriver(UsbDeviceConnection connection, LocalStorage pathProvider, String rsaKey) throws PoiDeviceConnectionError {
        serialInterface = new UsbCdcDevice(device, connection);
        boolean initializeResult = serialInterface.open();
        if (!initializeResult) {
            if (connection != null)
                connection.close();
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not open USB serial interface");
        }

        UppInputMessageUsbHandler inputHandler = new UppInputMessageUsbHandler(serialInterface, new UppMessageDebugLogger(true));
        UppOutputMessageHandler outputMessageHandler = new UppOutputMessageHandler(new UsbOutputStream(serialInterface), new UppMessageDebugLogger(false));
        UppChannel uppChannel = new UppChannel(inputHandler, outputMessageHandler, 3000);

        return new UppDeviceDriver(pathProvider, uppChannel, this, rsaKey);
    }

    /**
     * The communication stream used by the serial interface.
     */
    static class UsbOutputStream extends OutputStream {

        /**
         * Every write goes to the same UsbCdcDevice that the input handler reads from.
         */
        private UsbCdcDevice serialDevice;

        UsbOutputStream(UsbCdcDevice serialDevice) {
            this.serialDevice = serialDevice;
        }

        /**
         * Example: write(buf, 10, 4) copies buf[10..13] into a new 4-byte array before sending.
         */
        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            // Bulk transfer requires a byte array of exactly the size
            // of the amount of data sent.
            final byte[] copy = Arrays.copyOfRange(buffer, byteOffset, byteOffset + byteCount);

            // Wait up to 5 seconds for device to receive all the bytes.
            serialDevice.write(copy, UsbTetraDevice.TIMEOUT_MILLIS);
        }

        /**
         * Any caller that writes single bytes, such as a FilterOutputStream wrapper, gets an
         * IOException here.
         */
        @Override
        public void write(int oneByte) throws IOException {
            // This method should never be called since we are not writing
            // individual bytes.
            throw new IOException("Should not be called since we aren't writing individual bytes.");
        }
    }
}
