package com.valrefen.poilib.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream of file bytes and gives them out encoded so that no control byte (0x00 to 0x1F,
 * among them the STX and ETX that frame a message) stands in a message payload: such a byte b is
 * written as the escape byte 0x10 followed by b + 0x40. All other bytes, 0x80 to 0xFF included,
 * pass unchanged.
 */
public final class EightBitEncodingStream extends InputStream {

    private static final int ESCAPE = 0x10;
    private static final int ESCAPE_OFFSET = 0x40;

    private final InputStream original;
    private final long originalSize;
    private long bytesRead;
    /**
     * -1 when nothing waits; otherwise the second byte of an escape pair, b + 0x40, in the range
     * 0x40 to 0x5F.
     */
    private int pending = -1;

    public EightBitEncodingStream(InputStream original, long originalSize) {
        this.original = original;
        this.originalSize = originalSize;
    }

    /**
     * True while encoded bytes remain to be read.
     */
    public boolean hasMore() {
        return pending >= 0 || bytesRead < originalSize;
    }

    public long bytesReadFromOriginalStream() {
        return bytesRead;
    }

    public long originalStreamSize() {
        return originalSize;
    }

    @Override
    public int read() throws IOException {
        if (pending >= 0) {
            int b = pending;
            pending = -1;
            return b;
        }
        // Stops at originalSize even if the original stream holds more bytes.
        if (bytesRead >= originalSize) {
            return -1;
        }
        int b = original.read();
        // An early end is an error rather than -1, so a short file never passes for a whole one.
        if (b < 0) {
            throw new IOException("File stream ended after " + bytesRead + " of " + originalSize + " bytes");
        }
        // Counts original bytes, not encoded ones, so this can be compared with originalSize.
        bytesRead++;
        // For example 0x02 gives 0x10 0x42. The escape byte 0x10 is itself below 0x20, so a plain
        // 0x10 also goes out escaped, as 0x10 0x50.
        if (b < 0x20) {
            pending = b + ESCAPE_OFFSET;
            return ESCAPE;
        }
        return b;
    }

    @Override
    public void close() throws IOException {
        original.close();
    }
}
