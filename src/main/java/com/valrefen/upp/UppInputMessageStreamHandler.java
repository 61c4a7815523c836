package com.valrefen.upp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the {@link UppInputMessageHandler} that allows reading from an {@link
 * InputStream}
 */
public final class UppInputMessageStreamHandler extends UppInputMessageHandler {
    /**
     * Reads fill readBuffer from offset 0 each time; the count returned tells the loop how many
     * bytes are new.
     */
    private final InputStream in;

    public UppInputMessageStreamHandler(InputStream in, UppMessageDebugLogger logger) {
        super(logger);
        this.in = in;
    }

    @Override
    public int readIntoBuffer() throws IOException {
        return in.read(readBuffer);
    }

    @Override
    public void closeInternal() throws IOException {
        // Closing the stream is also what unblocks a read that is waiting on the reader thread.
        in.close();
    }
}
