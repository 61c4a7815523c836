package com.valrefen.upp;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.util.ByteUtil;

import java.io.IOException;

/**
 * Basically a state based {@link Thread} for reading messages from a Socket/FileInputStream and
 * dispatches results via the configured {@link UppInputMessageCallbacks}.
 */
public abstract class UppInputMessageHandler implements AutoCloseable {
    // Store messages bytes read and set up its size
    protected final byte[] readBuffer;
    /**
     * Single thread created in the constructor; since a Thread can start only once, start can
     * succeed only once per instance.
     */
    private final Thread thread;
    private final UppMessageDebugLogger messageDebugLogger;
    // Store the state variables here just to reduce the per method overhead (less garbage)
    private ReadState readState;
    /**
     * Holds the frame being assembled, from STX through the LRC byte.
     */
    private final byte[] currentMessageBuffer;
    /**
     * XOR of every byte after STX, including ETX and the LRC byte, so a valid frame ends at zero.
     */
    private int currentLrc;
    private int currentMessageLength;
    private UppInputMessageCallbacks callbacks;
    /**
     * Suppresses only the log line for one ACK; the ACK is still passed to handleAck.
     */
    private boolean ignoreNextAckLogging = false;
    private boolean running;

    public UppInputMessageHandler(UppMessageDebugLogger logger) {
        readBuffer = new byte[UppMessageConstants.MAX_MESSAGE_SIZE];
        this.messageDebugLogger = logger;
        readState = ReadState.WaitMessageStart;
        currentMessageBuffer = new byte[UppMessageConstants.MAX_MESSAGE_SIZE];
        currentLrc = 0;
        running = false;
        thread = new Thread(this::readLoop);
    }

    /**
     * Meant to help with the increased logging when {@link Logger#logLevel()} is
     * {@link LogLevel#ALL}
     *
     * @param logger A {@link Logger} to log info with
     */
    public void setLogger(Logger logger) {
        this.messageDebugLogger.setLogger(logger);
    }

    /**
     * Set the callbacks to pass read results to.
     *
     * @param handlers The {@link UppInputMessageCallbacks} to use
     */
    /* default */ void setCallbacks(UppInputMessageCallbacks handlers) {
        this.callbacks = handlers;
    }

    /**
     * Method to tell the input message handler to not log it's next received ACK. This will help
     * reduce the logerator from looking like it's spamming ACKs due to acknowledging heartbeat
     * ACKs.
     */
    /* default */ void ignoreNextAckLogging() {
        ignoreNextAckLogging = true;
    }

    /**
     * Starts the {@link Thread} if it is not started and this instance has callbacks set up.
     *
     * @throws IllegalThreadStateException when the thread is already running
     * @throws IllegalStateException       if there are not callbacks set up
     */
    public void start() throws IllegalThreadStateException, IllegalStateException {
        // Checked first so the thread never runs with null callbacks.
        if (callbacks == null) {
            throw new IllegalStateException("Requires callbacks to be set!");
        }

        running = true;
        thread.start();
    }

    /**
     * Method to stop the {@link Thread} and then closes the {@link InputStream} or {@link
     * java.net.Socket} based on the implementation.
     *
     * @throws IOException when stopping the {@link InputStream} or {@link java.net.Socket} fails
     */
    @Override
    public void close() throws IOException {
        // Cleared before closing so a read that fails because of the close ends the loop.
        // handleError may still be called once for that failure.
        running = false;
        closeInternal();
    }

    /**
     * Reads from the {@link InputStream} to create {@link UppMessage} objects to pass to the
     * {@link #callbacks}
     */
    private void readLoop() {
        while (running) {
            try {
                int amountRead = readIntoBuffer();
                // A negative count means end of stream. It is reported through handleError and
                // reading stops.
                if (amountRead < 0) {
                    running = false;
                    throw new IOException("Got end of stream! Should not have been closed...");
                }

                // Bytes are run through the framing state one at a time, so a frame may span
                // several reads, and one read may hold several frames.
                for (int index = 0; index < amountRead; index++) {
                    final byte currentReadByte = readBuffer[index];
                    switch (readState) {
                        case WaitMessageStart:
                            handleWaitingForMessageStart(currentReadByte);
                            break;
                        case WaitMessageEnd:
                            handleWaitingForMessageEnd(currentReadByte);
                            break;
                        case WaitChecksum:
                            handleWaitingForChecksum(currentReadByte);
                            break;
                    }
                }
            }
            catch (Exception e) {
                callbacks.handleError(e);
                running = false;
            }
        }
    }

    /**
     * Handles the default starting state (waiting for an {@value
     * UppMessageConstants#STX}). Will consume
     * all non {@value UppMessageConstants#STX} bytes as trash with some logging done to handle
     * some {@link UppMessageConstants#NAK} or {@link UppMessageConstants#ACK}'s. The rest of the
     * UPP communication will still be handled behind the read state
     *
     * @param currentReadByte The byte just read from the {@link #readBuffer}
     */
    private void handleWaitingForMessageStart(byte currentReadByte) {
        // Outside a frame only ACK, NAK and STX mean anything; any other byte is logged and
        // dropped.
        switch (currentReadByte) {
            case UppMessageConstants.ACK: {
                if (!ignoreNextAckLogging) {
                    messageDebugLogger.log(
                        LogLevel.DEBUG,
                        "Got ACK");
                } else {
                    ignoreNextAckLogging = false;
                }
                callbacks.handleAck();
                break;
            }
            case UppMessageConstants.NAK: {
                messageDebugLogger.log(
                    LogLevel.DEBUG,
                    "Got NAK");
                callbacks.handleNak();
                break;
            }
            case UppMessageConstants.STX: {
                setToWaitingForMessage();
                break;
            }
            default: {
                // For now, just consume it.
                // TODO: Should we consume up until next start of message?
                messageDebugLogger.log(
                    LogLevel.WARN,
                    "Dropping invalid out of message byte: " + currentReadByte);
            }
        }
    }

    /**
     * Subroutine of {@link #handleWaitingForMessageStart(byte)} and a more specialized read state
     */
    private void setToWaitingForMessage() {
        // STX is stored but not XORed into the LRC, which covers only the bytes after it.
        currentLrc = 0;
        currentMessageBuffer[0] = UppMessageConstants.STX;
        currentMessageLength = 1;
        readState = ReadState.WaitMessageEnd;
    }

    /**
     * Handles waiting for the end portion of a {@link UppMessage} (currently waiting for an {@value
     * UppMessageConstants#ETX}) and puts the rest into {@link #currentMessageBuffer} along with
     * accumulating the {@link #currentLrc bitwise xor}
     *
     * @param currentReadByte The byte just read from the {@link #readBuffer}
     */
    private void handleWaitingForMessageEnd(byte currentReadByte) {
        // A new STX in the middle of a frame drops the partial frame and starts over, so a frame
        // cut short does not swallow the next one.
        if (UppMessageConstants.STX == currentReadByte) {
            messageDebugLogger.log(
                LogLevel.DEBUG,
                "Got unexpected start of message while reading a message of length: "
                    + currentMessageLength);
            setToWaitingForMessage();
        } else if (currentMessageLength >= currentMessageBuffer.length - 1) {
            // Keep room for the checksum byte; drop the oversized message and resync on next STX
            messageDebugLogger.log(
                LogLevel.WARN,
                "Dropping message exceeding maximum length of: " + currentMessageBuffer.length);
            readState = ReadState.WaitMessageStart;
        } else {
            currentLrc ^= currentReadByte;
            currentMessageBuffer[currentMessageLength++] = currentReadByte;
            if (UppMessageConstants.ETX == currentReadByte) {
                readState = ReadState.WaitChecksum;
            }
        }
    }

    /**
     * Handles the checksum waiting state, verifies the UPP checksum, then passes the message data
     * via {@link #callbacks}
     *
     * @param currentReadByte The byte just read from the {@code readBuffer}
     */
    private void handleWaitingForChecksum(byte currentReadByte) {
        // Resets to waiting before dispatch, so a callback error does not leave the parser stuck
        // in the checksum state.
        readState = ReadState.WaitMessageStart;
        currentLrc ^= currentReadByte;
        currentMessageBuffer[currentMessageLength++] = currentReadByte;

        if (messageDebugLogger.willLog(LogLevel.DEBUG)) {
            messageDebugLogger.logDebugMessage(currentMessageBuffer, 0, currentMessageLength);
        }

        // A frame passes only when the XOR of bytes from after STX through LRC is zero. For
        // example, payload 0x41 then ETX 0x03 needs LRC 0x42.
        if (currentLrc != 0) {
            callbacks.handleInvalidChecksum();
        } else {
            // Passes a copy of exactly the frame length, because currentMessageBuffer is reused
            // for the next frame.
            callbacks.handleMessage(ByteUtil.copy(currentMessageBuffer, currentMessageLength));
        }
    }

    /**
     * Subroutine of {@link #readLoop()}. Reads from the {@link InputStream} to fill {@link
     * #readBuffer}
     *
     * @return The amount read from the {@link InputStream}
     * @throws IOException if there is an error reading from the {@link InputStream}
     */
    public abstract int readIntoBuffer() throws IOException;

    /**
     * Closes the {@link InputStream} or {@link java.net.Socket} for this implementation of the
     * handler
     *
     * @throws IOException if there is an error closing the {@link InputStream} or {@link
     *                     java.net.Socket}
     */
    public abstract void closeInternal() throws IOException;

    /**
     * State enumeration for the read state so we know what to look for when we get bytes from the
     * {@link InputStream}. For more info, see {@link #readLoop()}
     */
    protected enum ReadState {
        WaitMessageStart,
        WaitMessageEnd,
        WaitChecksum
    }
}
