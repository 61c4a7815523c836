/*
 * Opens a socket to the configured host and port, wraps its streams in a UPP channel with input
 * and output message handlers, and sends a soft-reset stop action to check that the device answers
 * before handing anything back. Every connect path stores its channel in the shared channel field,
 * so each attempt replaces the previous one, and a failed reset closes the channel and clears the
 * field. The getDeviceDriver overloads return a UppDeviceDriver, optionally bound to local storage
 * and an order id, or throw PoiDeviceConnectionError. The deprecated connect method reports the
 * same outcomes through IpEventCallbacks instead of exceptions.
 */
package com.valrefen.upp.ip;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiDeviceConnectionError;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.ip.IpChannel;
import com.valrefen.poilib.ip.IpDeviceProperties;
import com.valrefen.poilib.ip.IpEventCallbacks;
import com.valrefen.poilib.ip.IpHelper;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorage;
import com.valrefen.upp.AbstractUppDevice;
import com.valrefen.upp.UppChannel;
import com.valrefen.upp.UppDeviceDriver;
import com.valrefen.upp.UppInputMessageStreamHandler;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageDebugLogger;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppOutputMessageHandler;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a UPP device connected over an IP socket.
 */
public class UppIpDevice extends AbstractUppDevice {
    private final IpDeviceProperties props;
    /**
     * Not final because each connect attempt assigns it and a failed soft reset sets it back to
     * null.
     */
    private UppChannel channel;
    private final Logger logger;

    @Deprecated
    public UppIpDevice(IpDeviceProperties properties) {
        // Passes a null logger, so in this case the LogShim below wraps null.
        this(properties, null);
    }

    public UppIpDevice(IpDeviceProperties properties, Logger logger) {
        this.props = properties;
        this.logger = new LogShim(logger);
    }

    @Override
    public PoiDeviceDriver getDeviceDriver() throws PoiDeviceConnectionError {

        // Connects with the instance's shim logger; a null result means the socket could not be
        // opened and is reported as SOCKET_ERROR.
        IpChannel channel = IpHelper
                .connectToDevice(props.getHost(), props.getPort(), logger);

        if (channel == null) {
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not connect to IP socket");
        }
        // Must run before the driver is built, because the driver takes this.channel, which
        // setupChannel has just replaced.
        setupChannel(channel.getInput(), channel.getOutput());
        // The driver is created before the reset check, so on failure it is simply dropped along
        // with the closed channel.
        UppDeviceDriver driver = new UppDeviceDriver(this.channel, this);

        // Stop whatever may be going on
        if (!this.channel.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD)) {
            // Didn't respond, close the connection and inform caller
            this.channel.close();
            // Cleared so that getChannel and the channel-based overload do not use a closed
            // channel after the INVALID_DEVICE failure.
            this.channel = null;
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.INVALID_DEVICE, "This device is not supported.");
        }

        return driver;
    }

    @Deprecated
    public PoiDeviceDriver getDeviceDriver(LocalStorage storage, String orderId) throws PoiDeviceConnectionError {
        // Delegates to the storage overload with the instance's shim logger in place of a
        // caller-supplied one.
        return getDeviceDriver(storage, orderId, logger);
    }

    private void setupChannel(InputStream input, OutputStream output) {
        UppInputMessageStreamHandler streamHandler = new UppInputMessageStreamHandler(input, new UppMessageDebugLogger(true));
        UppOutputMessageHandler outputStream = new UppOutputMessageHandler(output, new UppMessageDebugLogger(false));
        // Uses the same input and output debug-logger flags and the same value 3000 as the inline
        // setup in connect.
        channel = new UppChannel(streamHandler, outputStream, 3000);
    }

    @Override
    public PoiDeviceProperties getProperties() {
        return props;
    }

    /**
     * Retrieve an object that can be used to drive the device.
     *
     * @return a PoiDeviceDriver object for tendering payments.
     */
    @Deprecated
    public PoiDeviceDriver getDeviceDriver(Logger logger) throws PoiDeviceConnectionError {
        // Delegates to the no-argument overload, which connects with the instance logger.
        return getDeviceDriver();
    }

    @Deprecated
    public PoiDeviceDriver getDeviceDriver(LocalStorage storage, String orderId, Logger logger) throws PoiDeviceConnectionError {
        // Unlike the no-argument overload, this connects with the logger passed in by the caller.
        IpChannel channel = IpHelper
                .connectToDevice(props.getHost(), props.getPort(), logger);

        if (channel == null) {
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not connect to IP socket");
        }
        setupChannel(channel.getInput(), channel.getOutput());
        // Storage and order id are handed to the driver; otherwise the connect, reset check and
        // cleanup match the no-argument overload.
        UppDeviceDriver driver = new UppDeviceDriver(storage, this.channel, this, orderId);

        // Stop whatever may be going on
        if (!this.channel.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD)) {
            // Didn't respond, close the connection and inform caller
            this.channel.close();
            this.channel = null;
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.INVALID_DEVICE, "This device is not supported.");
        }

        return driver;
    }

    @Deprecated
    public void connect(IpEventCallbacks callbacks, Logger logger) {
        IpChannel streams = IpHelper
                .connectToDevice(props.getHost(), props.getPort(), logger);

        if (streams == null) {
            // Failures are reported through the callback and the method returns normally instead
            // of throwing.
            callbacks.onUnableToConnect();
            return;
        }
        UppInputMessageStreamHandler streamHandler = new UppInputMessageStreamHandler(streams.getInput(), new UppMessageDebugLogger(true));
        UppOutputMessageHandler outputStream = new UppOutputMessageHandler(streams.getOutput(), new UppMessageDebugLogger(false));
        // Builds the channel inline, in the same way as setupChannel.
        channel = new UppChannel(streamHandler, outputStream, 3000);

        // Stop whatever may be going on
        if (!channel.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD)) {
            // Didn't respond, close the connection and inform caller
            channel.close();
            channel = null;
            callbacks.onUnableToConnect();
            return;
        }

        // Ok, notify listener
        callbacks.onConnected(this, streams);
    }

    @Deprecated
    public UppDeviceDriver getDeviceDriver(LocalStorage storage, IpChannel channel, String orderId) {
        // Builds a driver on whichever channel the last connect attempt stored, which is null if
        // none succeeded.
        return new UppDeviceDriver(storage, this.channel, this, orderId);
    }

    @Deprecated
    public UppChannel getChannel() {
        // Null before any connect and after a failed soft reset.
        return channel;
    }


}
