/*
 * Sits between the UPP command layer and a device link. writeMessage sends a message through the
 * output handler, then blocks on an AsyncBooleanEvent until the input handler reports ACK or NAK
 * through handleAck or handleNak, and resends on NAK or timeout. Incoming frames arrive through
 * handleMessage, which drops repeats inside a five-second window, writes an ACK, cuts out the id
 * and payload and hands a UppMessage to the attached callbacks. The write and read paths share
 * lastRxMessage, since any ACK clears the remembered frame. setMessageReceivedCallbacks must be
 * called before the first frame arrives.
 */
package com.valrefen.upp;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.util.ByteUtil;
import com.valrefen.poilib.util.ImmutableByteBuffer;

import java.io.Closeable;
import java.util.Arrays;

/**
 * UppChannel connects our high level UPP state machine and commands with low level device communications. The
 * UppChannel handles writing messages, parsing a continuous input stream from a device, and all of the UPP ACK/NAK protocol
 * details.
 */
public final class UppChannel implements UppInputMessageCallbacks, AutoCloseable {

    /**
     * Three seconds in milliseconds; this class takes its timeout as a constructor argument and
     * does not read this value itself.
     */
    public static final int WRITE_TIMEOUT_MILLIS_DEFAULT = 3 * 1000;

    //A message is sent up to MAX_RETRIES times, each time waiting writeTimeout for an ACK or NAK.
    private static final int MAX_RETRIES = 3;

    /**
     * Five seconds; handleMessage adds this to the current time to mark where the duplicate-drop
     * window ends.
     */
    private static final long MESSAGE_REPLAY_WINDOW_MILLIS = 1000 * 5;

    private final UppInputMessageHandler in;
    private final UppOutputMessageHandler out;
    private final int writeTimeout;
    /**
     * Held for a whole writeMessage call, so only one message at a time waits for an ACK. ACK and
     * NAK carry nothing tying them to a message, so a second concurrent writer would otherwise
     * take the first writer's result.
     */
    private final Object messageWriteLock;

    private UppMessageReceivedCallbacks messageReceivedCallbacks;
    private Logger logger = new LogShim(null);

    @SuppressWarnings("NotNullFieldNotInitialized")
    private Closeable channelSocket;
    /**
     * Copy of the last accepted incoming frame, compared byte for byte with new frames; set to
     * null whenever an ACK arrives, so the next frame counts as new even if its bytes match.
     */
    private byte[] lastRxMessage;
    private final AsyncBooleanEvent writeAcknowledgedEvent;

    /**
     * Holds the moment the duplicate window ends, not when the frame arrived; starting at 0 lets
     * the first frame through.
     */
    private long lastRxTimestamp;

    public UppChannel(UppInputMessageHandler in, UppOutputMessageHandler out, int writeTimeout) {
        this.in = in;
        this.out = out;
        this.writeTimeout = writeTimeout;
        this.messageWriteLock = new Object();
        this.lastRxMessage = new byte[0];
        this.writeAcknowledgedEvent = new AsyncBooleanEvent();
        this.lastRxTimestamp = 0;

        // Callbacks are attached before start so the input handler has a target from its first
        // read.
        in.setCallbacks(this);
        in.start();
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
        in.setLogger(logger);
        out.setLogger(this.logger);
    }

    public Logger getLogger() {
        return logger;
    }

    void setMessageReceivedCallbacks(UppMessageReceivedCallbacks messageReceivedCallbacks) {
        this.messageReceivedCallbacks = messageReceivedCallbacks;
    }

    public void setChannelSocket(Closeable channelSocket) {
        this.channelSocket = channelSocket;
    }

    boolean writeMessageIgnoreLoggingAck(UppMessageId messageId, byte[] messageData) {
        // Both handlers skip logging the next ACK, so the ACK answering this write goes unlogged;
        // otherwise this is exactly writeMessage.
        in.ignoreNextAckLogging();
        out.ignoreNextAckLogging();
        return writeMessage(messageId, messageData);
    }


    /**
     * Writes a message out to the device.
     * @return Returns true if an ACK was received for the message, false for no reply or failure.
     */
     public boolean writeMessage(UppMessageId messageId, byte[] messageData) {
        synchronized (messageWriteLock) {
            // With MAX_RETRIES at 3, a device that NAKs twice and then ACKs yields true on the
            // third send, while three timeouts in a row yield false after about three writeTimeout
            // periods.
            for (int i = MAX_RETRIES; i > 0; i--) {
                try {
                    // Reset comes before the write, not after, so a fast ACK landing between write
                    // and wait is not wiped, and a result left from an earlier write is not read
                    // as this one's.
                    writeAcknowledgedEvent.reset();
                    out.writeMessage(messageId, messageData);

                    // -1: timed out, 0: NAK, 1: ACK
                    switch (writeAcknowledgedEvent.getResult(writeTimeout)) {
                        case -1:
                            logger.log(LogLevel.DEBUG, "Timed out waiting for ACK, retransmitting.");
                            break;
                        case 0:
                            logger.log(LogLevel.DEBUG, "Got NAK, retransmitting.");
                            break;
                        case 1:
                            lastRxMessage = null;
                            return true;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    logger.e("Broken UppChannel", e);
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    public void handleAck() {
        // Forgetting the last received frame means a frame repeated after this point is delivered
        // again rather than dropped.
        lastRxMessage = null;
        writeAcknowledgedEvent.setResult(true);
    }

    @Override
    public void handleNak() {
        writeAcknowledgedEvent.setResult(false);
    }

    @Override
    public void handleInvalidChecksum() {
        logger.log(LogLevel.WARN, "Ignoring message with invalid checksum from device!");
    }


    @Override
    public void handleMessage(byte[] messageData) {
        if (messageReceivedCallbacks == null) {
            throw new IllegalStateException("Must have messageReceivedCallbacks attached!");
        }

        // Example: a frame accepted at t=1000 sets the deadline to 6000. The same bytes at t=3000
        // are dropped and not ACKed, and because a drop does not move the deadline, the same bytes
        // at t=6001 are accepted. Different bytes are accepted at any time and restart the window.
        if (System.currentTimeMillis() <= lastRxTimestamp && Arrays.equals(messageData, lastRxMessage)) {
            // throw out duplicates in a 5-second window
            logger.log(LogLevel.DEBUG, "Dropped duplicate RX message!");
            return;
        } else {
            //message is new or we are already out of the suspicious window
            lastRxMessage = ByteUtil.copy(messageData);
            lastRxTimestamp = System.currentTimeMillis() + MESSAGE_REPLAY_WINDOW_MILLIS;
        }

        // The ACK goes out before the frame is parsed or handed on; if writing it fails, the error
        // goes to deviceCommError and the frame is not delivered.
        try {
            out.writeAck();
        } catch (Exception e) {
            messageReceivedCallbacks.deviceCommError("Failed to write ACK to device!", e);
            return;
        }

        // The id is read at offset 1. The content is taken from offset 4 with length size minus 6,
        // so for a 10-byte frame it is bytes 4 through 7, leaving out the first four and last two
        // bytes.
        UppMessageId messageId = UppMessageId.getId(messageData, 1);
        ImmutableByteBuffer messageContent = ImmutableByteBuffer.create(messageData, 4, messageData.length - 6);

        messageReceivedCallbacks.messageReceived(new UppMessage(messageId, messageContent));
    }

    @Override
    public void handleError(Exception e) {
        // Reading the field once into a local keeps the null check and the call on the same
        // reference even if the callbacks are swapped meanwhile.
        UppMessageReceivedCallbacks messageReceivedCallbacksLocalRef = messageReceivedCallbacks;
        if (messageReceivedCallbacksLocalRef == null) {
            logger.log(LogLevel.ERROR, "Must have messageReceivedCallbacks attached!");
            return;
        }

        messageReceivedCallbacksLocalRef.deviceCommError("Error with UPP channel communication: ", e);
    }

    @Override
    public void close() {
        // Each close has its own try, so a failure on one resource only logs a warning and the
        // rest are still closed.
        try {
            out.close();
        } catch (Exception e) {
            logger.log(LogLevel.WARN, "Error closing output stream! Message: " + e.getMessage());
        }

        try {
            in.close();
        } catch (Exception e) {
            logger.log(LogLevel.WARN, "Error closing input stream! Message: " + e.getMessage());
        }

        Closeable channelSocketLocalRef = channelSocket;
        if (channelSocketLocalRef != null) {
            try {
                channelSocketLocalRef.close();
            } catch (Exception e) {
                logger.log(LogLevel.WARN, "Error closing channel socket! Message: " + e.getMessage());
            }
        }
    }
}
