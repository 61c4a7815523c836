package com.valrefen.poilib.util;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A read-only run of bytes. The bytes are copied in on creation and out on {@link #toArray()}, so
 * neither side can change the other's bytes.
 */
public final class ImmutableByteBuffer implements Iterable<Byte> {

    private final byte[] bytes;
    private final int offset;
    private final int length;

    private ImmutableByteBuffer(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    public static ImmutableByteBuffer create(byte[] data) {
        // The clone keeps later changes to the caller's array out of this buffer.
        return new ImmutableByteBuffer(data.clone(), 0, data.length);
    }

    public static ImmutableByteBuffer create(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + " of " + data.length);
        }
        // Copies just the range, so the buffer keeps none of the rest of the array.
        return new ImmutableByteBuffer(Arrays.copyOfRange(data, offset, offset + length), 0, length);
    }

    public static ImmutableByteBuffer create(String text, Charset charset) {
        byte[] data = text.getBytes(charset);
        // getBytes already returns a new array, so no second copy is needed.
        return new ImmutableByteBuffer(data, 0, data.length);
    }

    public int size() {
        return length;
    }

    public byte get(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("index " + index + " of " + length);
        }
        return bytes[offset + index];
    }

    /**
     * Index of the first byte equal to value, or -1.
     */
    public int indexOf(byte value) {
        return indexOf(0, value);
    }

    int indexOf(int from, byte value) {
        for (int i = from; i < length; i++) {
            if (bytes[offset + i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The bytes from start to the end (shares the bytes, which nobody can change).
     */
    public ImmutableByteBuffer slice(int start) {
        return slice(start, length - start);
    }

    public ImmutableByteBuffer slice(int start, int count) {
        if (start < 0 || count < 0 || start + count > length) {
            throw new IndexOutOfBoundsException("slice " + start + "+" + count + " of " + length);
        }
        // Shares the array and only moves the window. This holds up because no method writes to
        // bytes.
        return new ImmutableByteBuffer(bytes, offset + start, count);
    }

    /**
     * The bytes from start up to (not including) the first delimiter after it, or to the end.
     */
    public ImmutableByteBuffer sliceUntil(int start, byte delimiter) {
        int end = indexOf(start, delimiter);
        // end is an index within this buffer, not the array. For "AB,C" from 0 with ',' the slice
        // is "AB"; with no delimiter it runs to the end.
        return slice(start, (end < 0 ? length : end) - start);
    }

    /** The bytes in order (the ram card and channel code walks them). */
    @Override
    public Iterator<Byte> iterator() {
        return new Iterator<Byte>() {
            private int i;

            @Override
            public boolean hasNext() {
                return i < length;
            }

            @Override
            public Byte next() {
                if (i >= length) {
                    throw new NoSuchElementException();
                }
                // Reads at i, then moves on; the byte is boxed to Byte.
                return bytes[offset + i++];
            }
        };
    }

    public byte[] toArray() {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public boolean equalsBytes(byte[] other) {
        // null is never equal.
        if (other == null || other.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (bytes[offset + i] != other[i]) {
                return false;
            }
        }
        return true;
    }

    public String parseAsString(Charset charset) {
        return new String(bytes, offset, length, charset);
    }

    public String parseAsString(int start, int count, Charset charset) {
        // Called only for its bounds check; an out-of-range request throws before any decoding.
        slice(start, count);
        return new String(bytes, offset + start, count, charset);
    }

    /**
     * Reads count ASCII decimal digits from start, for example "0042" gives 42.
     */
    public int parseAsciiInt(int start, int count) {
        return parseAscii(start, count, 10);
    }

    /**
     * Reads count ASCII hex digits from start, for example "9F02" gives 0x9F02.
     */
    public int parseAsciiHexInt(int start, int count) {
        return parseAscii(start, count, 16);
    }

    private int parseAscii(int start, int count, int radix) {
        // Bounds check only, as in parseAsString.
        slice(start, count);
        // Zero digits is an error rather than 0.
        if (count == 0) {
            throw new NumberFormatException("No digits to parse");
        }
        int value = 0;
        for (int i = 0; i < count; i++) {
            // & 0xFF keeps the byte unsigned, so a high byte is not sign-extended into a char.
            int digit = Character.digit((char) (bytes[offset + start + i] & 0xFF), radix);
            if (digit < 0) {
                throw new NumberFormatException("Not a digit: " + (char) (bytes[offset + start + i] & 0xFF));
            }
            // For hex "9F02": 9, 0x9F, 0x9F0, 0x9F02.
            value = value * radix + digit;
        }
        return value;
    }

    @Override
    public String toString() {
        // Spaced hex, for example "9F 02".
        return Hex.encode(bytes, offset, length, ' ');
    }
}
