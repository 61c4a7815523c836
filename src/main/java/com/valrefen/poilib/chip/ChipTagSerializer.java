package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.ByteBuilder;

/**
 * Converts a collection of ChipTags into a byte array for binary persistence.
 */
public final class ChipTagSerializer {

    private static final int DEFAULT_BUILDER_SIZE = 1024;

    /**
     * Get a 2-byte length plus all tags that survive the filter, or null if no tag was written.
     */
    public static byte[] serializeWithLength(Iterable<ChipTag> tags, ChipTagFilter filter) {
        ByteBuilder byteBuilder = new ByteBuilder(DEFAULT_BUILDER_SIZE);
        // Write some bytes as a placeholder for the length.  It will be filled in later.
        byteBuilder.add((byte) 0);
        byteBuilder.add((byte) 0);

        for (ChipTag chipTag : tags) {
            if (filter == null || filter.shouldKeep(chipTag)) {
                writeTag(chipTag, byteBuilder);
            }
        }

        // Finally write the length and return.
        byte[] data = byteBuilder.toArray();
        // The two placeholder bytes are left out of the length; stored values above 65535 wrap,
        // because only two bytes are written.
        int length = data.length - 2;

        // When every tag is filtered out, or the input is empty, the result is null rather than a
        // zero-length prefix.
        if (length == 0) {
            // Nothing was written.
            return null;
        }

        data[0] = (byte) ((length >> 8) & 0xFF);
        data[1] = (byte) (length & 0xFF);

        return data;
    }

    /**
     * Get all tags serialized, without a length prefix.
     */
    public static byte[] serialize(Iterable<ChipTag> tags) {
        ByteBuilder byteBuilder = new ByteBuilder(DEFAULT_BUILDER_SIZE);
        for (ChipTag chipTag : tags) {
            writeTag(chipTag, byteBuilder);
        }

        return byteBuilder.toArray();
    }

    /**
     * Write a tag onto the end of the builder.
     */
    public static void writeTag(ChipTag tag, ByteBuilder byteBuilder) {
        writeTagId(tag.getId(), byteBuilder);
        writeTlvLength(tag.getValue().length, byteBuilder);
        byteBuilder.add(tag.getValue());
    }

    /**
     * Write a tag id onto the builder.
     */
    public static void writeTagId(int id, ByteBuilder byteBuilder) {
        // Pull off each byte from the big endian integer, filling the array from its end.
        int buffSize = 4;
        byte[] valueBytes = new byte[buffSize];
        int index = buffSize;

        // Loop until index 0 is reached or until the id is all zeros.
        // This is done so that leading zero bytes are not persisted.
        while (index > 0 && id != 0) {
            index--;
            valueBytes[index] = (byte) (id & 0xFF);
            id >>>= 8;
        }

        byteBuilder.add(valueBytes, index, buffSize - index);
    }

    /**
     * Write the value length portion of the tag.
     */
    public static void writeTlvLength(int length, ByteBuilder byteBuilder) {
        // Lengths 0 to 126 use one byte; 127 takes the long form 0x81 0x7F, although one byte
        // would be valid.
        if (length < 127) {
            // Write the length directly as a byte in the range [0,126].
            byteBuilder.add((byte) length);
        } else {
            // At most two length bytes, for example 300 is written as 0x82 0x01 0x2C.
            if (length > 0xFFFF) {
                throw new IllegalArgumentException("Length is too long for BER-TLV encoding!");
            }

            // Value should be between the range of 127 and 65535 because 126 or less is covered in the if above.
            // Find out how many bytes the length is if being written as big endian.
            // The number of bytes is the value to be written to describe the length of this byte array.
            // 1 tells the value length is one byte
            int headerByte = 1;

            // If the high byte is nonzero then the length is two bytes, so have the header reflect the number of bytes needed.
            int highByte = (length >> 8) & 0x00FF;
            if (highByte > 0) {
                headerByte = 2;
            }

            byteBuilder.add((byte) (0x80 | headerByte));

            // Only when two bytes are written. Write the high byte of length.
            if (headerByte == 2) {
                byteBuilder.add((byte) highByte);
            }

            // Write the low byte of length.
            byteBuilder.add((byte) (length & 0x00FF));
        }
    }

    /**
     * Decides which tags are written.
     */
    @FunctionalInterface
    public interface ChipTagFilter {
        boolean shouldKeep(ChipTag tag);
    }
}
