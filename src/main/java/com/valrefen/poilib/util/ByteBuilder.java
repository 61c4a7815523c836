/*
 * Collects bytes into an array that grows as needed, with size counting the bytes written. toArray
 * returns a copy trimmed to size, so later adds never change an array already returned.
 */
package com.valrefen.poilib.util;

import java.util.Arrays;

/**
 * A growing byte array that bytes are appended to.
 */
public final class ByteBuilder {

    private byte[] data;
    private int size;

    public ByteBuilder() {
        this(64);
    }

    public ByteBuilder(int initialCapacity) {
        // The capacity is at least 16, so a requested 0 or a negative capacity still gives a
        // usable array.
        data = new byte[Math.max(initialCapacity, 16)];
    }

    private void ensure(int extra) {
        if (size + extra > data.length) {
            // Doubles the array, or grows to exactly what is needed when doubling is not enough:
            // 64 bytes holding 60, plus 100 more, grows to 160.
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + extra));
        }
    }

    public ByteBuilder add(byte value) {
        ensure(1);
        data[size++] = value;
        return this;
    }

    public ByteBuilder add(byte[] values) {
        return add(values, 0, values.length);
    }

    public ByteBuilder add(byte[] values, int offset, int count) {
        ensure(count);
        System.arraycopy(values, offset, data, size, count);
        size += count;
        return this;
    }

    public ByteBuilder add(ImmutableByteBuffer buffer) {
        return add(buffer.toArray());
    }

    public int size() {
        return size;
    }

    public byte[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
