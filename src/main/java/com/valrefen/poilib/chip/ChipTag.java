package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.Hex;
import com.valrefen.poilib.util.ImmutableByteBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Representation of a chip card application tag.
 */
public final class ChipTag {

    private final int id;
    private final byte[] value;
    private final String textValue;

    private ChipTag(int id, byte[] value, String textValue) {
        this.id = id;
        this.value = value;
        this.textValue = textValue;
    }

    /**
     * create an Ascii tag. String is encoded to US_ASCII.
     */
    public static ChipTag createAscii(int id, String value) {
        // Characters outside ASCII are encoded as '?', so the bytes and the text can differ.
        byte[] valueBytes = value.getBytes(StandardCharsets.US_ASCII);
        return new ChipTag(id, valueBytes, value);
    }

    /**
     * create an Ascii tag.
     */
    public static ChipTag createAscii(int id, ImmutableByteBuffer value) {
        String string = value.parseAsString(StandardCharsets.US_ASCII);
        return new ChipTag(id, value.toArray(), string);
    }

    /**
     * create an Ascii tag from the representation, which is a hex string, encoded to US_ASCII.
     */
    public static ChipTag createAsciiFromHex(int id, ImmutableByteBuffer value) {
        // The text is the hex of the raw bytes, while the value keeps the raw bytes.
        String string = Hex.encode(value.toArray());
        return new ChipTag(id, value.toArray(), string);
    }

    /**
     * create an Ascii tag from the representation, which is a hex string, encoded to US_ASCII.
     */
    public static ChipTag createAsciiFromHex(int id, String value) {
        return new ChipTag(id, Hex.decode(value), value);
    }

    /**
     * create a BCD tag.
     */
    public static ChipTag createBcd(int id, ImmutableByteBuffer value) {
        String string = value.parseAsString(StandardCharsets.US_ASCII);
        // The input is ASCII digits, and the stored value is those digits decoded as hex pairs
        // into bytes.
        return new ChipTag(id, Hex.decodeAscii(value), string);
    }

    /**
     * create a BCD tag.
     */
    public static ChipTag createBcd(int id, long value, int len) {
        byte[] bytes = Hex.encodeBCD(value, len);
        String string = Hex.decodeBCD(bytes);
        return new ChipTag(id, bytes, string);
    }

    //checks if the tag id is in the 0x10xx range
    public boolean isInteracTag() {
        // For example 0x1003 is in this range, and 0x9F10 is not.
        return (this.id & 0xFF00) == 0x1000;
    }

    public String getIdAsHexString() {
        // No leading zeros, for example 0x9F1A gives "9F1A" and 0x84 gives "84".
        return Integer.toHexString(this.id).toUpperCase();
    }

    public int getId() {
        return id;
    }

    public byte[] getValue() {
        return value;
    }

    public String getTextValue() {
        return textValue;
    }
}
