/*
 * Converts magnetic-stripe track data from hex or ASCII input into readable strings, splits ASCII
 * track 2 into a Track2Data, and masks a PAN for display. The three hex methods each decode with
 * Hex first; the two raw-track methods then add a fixed offset to every byte, while
 * parseHexTrackData adds none. parseAsciiTrack2 walks the text once with a ByteScanner, and
 * createMaskedPan builds its result with StringUtil.
 */
package com.valrefen.poilib.util;

import com.valrefen.poilib.PoiLibFailureException;

import java.nio.charset.StandardCharsets;

public final class MsrTrackDataFormatter {
    public static String parseRawTrack1(String rawTrack1) {
        byte[] bytes = Hex.decode(rawTrack1);
        // Shift each raw track 1 value back into the printable ASCII range
        for (int i = 0; i < bytes.length; i++) {
            // The byte cast wraps around, so raw values of 0x60 and above land past 0x7F and are
            // not ASCII; for example 0x21 becomes 0x41, which is 'A'.
            bytes[i] = (byte) (bytes[i] + 0x20);
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static String parseRawTrack2(String rawTrack2) {
        byte[] bytes = Hex.decode(rawTrack2);
        // Shift each raw track 2 value back into the ASCII digit range
        for (int i = 0; i < bytes.length; i++) {
            // For example 0x05 becomes 0x35, the digit '5'.
            bytes[i] = (byte) (bytes[i] + 0x30);
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static String parseHexTrackData(String hexTrackData) {
        byte[] bytes = Hex.decode(hexTrackData);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static Track2Data parseAsciiTrack2(String rawAsciiTrack2Data) throws PoiLibFailureException {
        try {
            ImmutableByteBuffer buffer = ImmutableByteBuffer.create(rawAsciiTrack2Data, StandardCharsets.US_ASCII);
            // Only the last byte is checked for the '?' end sentinel; nothing is checked at the
            // start.
            if (buffer.get(buffer.size()-1) != '?') {
                throw new PoiLibFailureException("Missing end sentinel!");
            }
            ByteScanner scanner = new ByteScanner(buffer, StandardCharsets.US_ASCII);

            // Fields are read in a fixed order from one scanner: the PAN up to '=', a
            // four-character expiry, a three-character service code, then everything up to '?'.
            String pan = scanner.readUntilByte((byte)'=').parseAsString(StandardCharsets.US_ASCII);
            String expirationDate = scanner.readBytes(4).parseAsString(StandardCharsets.US_ASCII);
            String serviceCode = scanner.readBytes(3).parseAsString(StandardCharsets.US_ASCII);
            String discretionaryData = scanner.readUntilByte((byte)'?').parseAsString(StandardCharsets.US_ASCII);

            return new Track2Data(pan, expirationDate, serviceCode, discretionaryData);
        }
        catch (Exception ex) {
            // Any failure inside the try is rethrown as one exception with code 3130, with the
            // original attached as the cause.
            throw new PoiLibFailureException("Failed to parse ascii Track2 data", 3130, ex);
        }
    }

    public static String createMaskedPan(String pan, char maskCharacter) throws PoiLibFailureException {
        final int panLengthRequiredForMasking = 10;
        if (pan == null || pan.length() < panLengthRequiredForMasking) {
            throw new PoiLibFailureException("Invalid pan data for masking: " + pan);
        }

        // Keeps the first 6 and last 4 characters, so length minus 10 are masked; for example
        // "1234567890123456" gives "123456******3456", and a 10-character PAN has nothing masked.
        final int numCharsToBeMasked = pan.length() - panLengthRequiredForMasking;
        return String.format("%s%s%s", pan.substring(0, 6), StringUtil.repeat(maskCharacter, numCharsToBeMasked), StringUtil.takeLast(pan, 4));
    }
}
