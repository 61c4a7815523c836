package com.valrefen.poilib.util;

import java.nio.charset.Charset;

/**
 * Reads a byte buffer front to back: single bytes, fixed-width fields, and fields ended by a
 * delimiter byte. Text is decoded with the charset given.
 */
public final class ByteScanner {

    private final ImmutableByteBuffer buffer;
    private final Charset charset;
    private int position;

    public ByteScanner(ImmutableByteBuffer buffer, Charset charset) {
        this.buffer = buffer;
        this.charset = charset;
        this.position = 0;
    }

    public int size() {
        return buffer.size();
    }

    public boolean hasReadAll() {
        // Also true once the position has run past the end.
        return position >= buffer.size();
    }

    /**
     * Back to the first byte.
     */
    public void reset() {
        position = 0;
    }

    public byte readByte() {
        return buffer.get(position++);
    }

    public ImmutableByteBuffer readBytes(int count) {
        ImmutableByteBuffer slice = buffer.slice(position, count);
        position += count;
        return slice;
    }

    public void skipBytes(int count) {
        readBytes(count);
    }

    public String readString(int count) {
        return readBytes(count).parseAsString(charset);
    }

    /**
     * Reads count ASCII digits as a number, for example "07" gives 7.
     */
    public int readInt(int count) {
        // Whitespace around the digits is trimmed, so " 7" reads as 7. Non-digit text throws
        // NumberFormatException.
        return Integer.parseInt(readString(count).trim());
    }

    public short readShort(int count) {
        return Short.parseShort(readString(count).trim());
    }

    /**
     * Reads up to the delimiter and consumes it; the delimiter is not part of the result.
     *
     * @throws IllegalStateException when no delimiter follows
     */
    public ImmutableByteBuffer readUntilByte(byte delimiter) {
        // The search starts at the current position, so a delimiter already passed is not found
        // again.
        int end = buffer.indexOf(position, delimiter);
        if (end < 0) {
            throw new IllegalStateException("Delimiter " + delimiter + " not found after position " + position);
        }
        ImmutableByteBuffer slice = buffer.slice(position, end - position);
        // Steps over the delimiter. For example, at 0 in "AB|C", reading until '|' returns "AB"
        // and leaves the position at 3.
        position = end + 1;
        return slice;
    }

    /**
     * Reads up to the delimiter and consumes it, or reads the rest when no delimiter follows.
     */
    public ImmutableByteBuffer readUntilByteOrRest(byte delimiter) {
        int end = buffer.indexOf(position, delimiter);
        // Checks first, so a missing delimiter reads the rest instead of throwing.
        return end < 0 ? readRestAsBuffer() : readUntilByte(delimiter);
    }

    public ImmutableByteBuffer readRestAsBuffer() {
        // Clamped so that a position past the end yields an empty slice.
        int start = Math.min(position, buffer.size());
        position = buffer.size();
        return buffer.slice(start);
    }

    public String readRestAsString() {
        return readRestAsBuffer().parseAsString(charset);
    }
}
