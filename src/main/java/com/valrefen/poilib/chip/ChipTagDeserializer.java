package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.Base64;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.Hex;
import com.valrefen.poilib.util.ImmutableByteBuffer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads binary BER-TLV chip data and converts it to a list of tags.
 */
public final class ChipTagDeserializer {

    private static final int LENGTH_BYTES_SIZE = 2;

    /**
     * Breaks length-prefixed chip data into a list of tags.
     *
     * @param data base64 encoded tag data.
     * @return a list of tags found in the given data.
     */
    public static ArrayList<ChipTag> deserializeTags(String data) {
        byte[] allTagBytes = Base64.decode(data, 0);
        ByteScanner scanner = new ByteScanner(ImmutableByteBuffer.create(allTagBytes), StandardCharsets.US_ASCII);
        // The two length bytes are not counted in the stored length, so they are added back before
        // the comparison.
        int chipLen = getTotalChipDataLength(scanner) + LENGTH_BYTES_SIZE;

        // Sanity check of data length.
        if (allTagBytes.length != chipLen) {
            throw new IllegalArgumentException("Length of chipData is wrong: " +
                    "Expected: " + chipLen + " Actual: " + allTagBytes.length);
        }
        // The two length bytes have already been consumed, so the scanner starts at the first tag.
        return deserializeEmvTlvTags(scanner, false);
    }

    /**
     * Breaks EMV TLV data (such as read-data commands) into a list of tags.
     *
     * @param data hex encoded tag data.
     * @return a list of tags found in the given data.
     */
    public static ArrayList<ChipTag> deserializeEmvTlvTags(String data) {
        byte[] allTagBytes = Hex.decode(data);
        ByteScanner scanner = new ByteScanner(ImmutableByteBuffer.create(allTagBytes), StandardCharsets.US_ASCII);
        return deserializeEmvTlvTags(scanner, true);
    }

    private static ArrayList<ChipTag> deserializeEmvTlvTags(ByteScanner scanner, boolean storeAsHex) {
        ArrayList<ChipTag> parsedTags = new ArrayList<>();

        while (!scanner.hasReadAll()) {
            ChipTag tag = parseNextChipTag(scanner, storeAsHex);
            parsedTags.add(tag);
        }
        return parsedTags;
    }

    /**
     * The first two bytes of the data should be the total length of the tag data.
     */
    static int getTotalChipDataLength(ByteScanner scanner) {
        int len1 = ((int) scanner.readByte() & 0xff) << 8;
        int len2 = (int) scanner.readByte() & 0xff;
        return len1 + len2;
    }

    private static ChipTag parseNextChipTag(ByteScanner scanner, boolean storeAsHex) {
        // Each entry is a tag id, a value length and the value.
        int tagId = parseTag(scanner);
        int valueLen = parseValueLen(scanner);
        ImmutableByteBuffer value = scanner.readBytes(valueLen);

        // Tag 0x50 is always kept as ASCII text.
        if (storeAsHex && tagId != 0x50) {
            return ChipTag.createAsciiFromHex(tagId, value);
        } else {
            return ChipTag.createAscii(tagId, value);
        }
    }

    /**
     * Parses a BER-TLV tag id.
     */
    static int parseTag(ByteScanner prog) {
        // For now assume it fits in an int.
        int id = prog.readByte() & 0xff;

        // If the lowest 5 bits are ones then there are subsequent bytes.
        if (((id & 0x1F) == 0x1F)) {
            // Read more of the ID. Keep reading until the high bit is off.
            // While this allows multi-byte values, Java doesn't support them if they
            // are too long.
            while (true) {
                // More than four id bytes shift the first ones out of the int.
                id <<= 8;
                int curPart = prog.readByte() & 0xff;
                id += curPart;

                // A set high bit on a subsequent byte means another id byte follows.
                if ((curPart & 0x80) != 0x80) {
                    break;
                }
            }
        }

        return id;
    }

    static int parseValueLen(ByteScanner prog) {
        // Parse the number of bytes for the tag value.
        int length = prog.readByte() & 0xff;
        // Short form: for example 0x45 is a length of 69.
        if (length < 128) {
            // Length is a single byte.
            return length;
        }

        // Subsequent bytes say how long the length is.
        int sizeLength = length & 0x7F;
        length = 0;

        while (sizeLength > 0) {
            int cur = prog.readByte() & 0xff;
            length <<= 8;
            length += cur;
            sizeLength--;
        }

        return length;
    }

}
