package com.valrefen.poilib.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts a stream into chunks of at most chunkSize bytes.
 */
public final class ByteChunker {

    private final int chunkSize;
    private final InputStream stream;
    private long bytesRead;

    public ByteChunker(int chunkSize, InputStream stream) {
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("Chunk size must be positive!");
        }
        this.chunkSize = chunkSize;
        this.stream = stream;
    }

    /** Bytes taken from the stream so far (the ram file write reads its progress from it). */
    public long getBytesRead() {
        return bytesRead;
    }

    /**
     * The next chunk: chunkSize bytes, fewer at the end of the stream, empty when it is done.
     */
    public ImmutableByteBuffer getNextChunk() throws IOException {
        ByteBuilder builder = new ByteBuilder(chunkSize);
        int b;
        while (builder.size() < chunkSize && (b = stream.read()) >= 0) {
            builder.add((byte) b);
        }
        bytesRead += builder.size();
        return ImmutableByteBuffer.create(builder.toArray());
    }
}
