package com.valrefen.poilib.ip;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The two streams of a connected IP socket to a device.
 */
public final class IpChannel {
    private final InputStream input;
    private final OutputStream output;

    /**
     * Holds the streams only. This class never closes either stream.
     */
    public IpChannel(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public InputStream getInput() {
        return input;
    }

    public OutputStream getOutput() {
        return output;
    }
}
