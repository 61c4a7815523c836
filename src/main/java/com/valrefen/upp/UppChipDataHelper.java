/*
 * Converts between ChipTag objects and the UPP text form of a tag. In that form each tag is a type
 * letter, a hex id, a hex length and a format letter followed by the value, with colons between
 * the parts and the byte 0x1C between tags. serializeToUppTagBytes writes this form. parseTags and
 * parseAids split a buffer on 0x1C and decode each field with parseTagInternal: parseTags fills a
 * holder keyed by tag id, and parseAids groups tags under the AID tag that precedes them.
 */
package com.valrefen.upp;

import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.Hex;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.upp.card.UppAid;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for parsing various UPP chip data into standard ChipTag objects that can be uniformly handled.
 */
public final class UppChipDataHelper {

    /**
     * Private constructor; only the static methods are meant to be used.
     */
    private UppChipDataHelper() {

    }

    public static byte[] serializeToUppTagBytes(Iterable<ChipTag> tags) {
        UppPayloadBuilder builder = new UppPayloadBuilder();

        for (ChipTag tag : tags) {
            // 'D' marks tags that report themselves as Interac, 'T' all others.
            byte uppType = tag.isInteracTag() ? (byte) 'D' : (byte) 'T';
            byte[] internalBytes = tag.getValue();
            // The length counts raw value bytes in hex, with two digits below 256 and four from
            // 256 up: 3 bytes gives "03", 300 bytes gives "012c".
            int expectedLen = internalBytes.length >= 256 ? 4 : 2;
            String convertedLen = StringUtil.leftPad(Integer.toHexString(internalBytes.length), expectedLen, '0');
            // Values are always written hex-encoded under format letter 'h'; the ASCII form 'a' is
            // only read, never written.
            builder.add(uppType)
                    .add(tag.getIdAsHexString())
                    .add((byte) ':')
                    .add(convertedLen)
                    .add((byte) ':')
                    .add((byte) 'h')
                    .add(Hex.encode(internalBytes))
                    .fs();
        }

        return builder.build();
    }


    public static void parseTags(ChipTagHolder tagHolder, ImmutableByteBuffer buffer) {
        ByteScanner scanner = new ByteScanner(buffer, UppConstants.UPP_CHARSET);
        while (!scanner.hasReadAll()) {
            ImmutableByteBuffer foundTag = scanner.readUntilByte((byte) 0x1C); // field separator character
            ChipTag decodedTag = parseTagInternal(foundTag);
            tagHolder.put(decodedTag.getId(), decodedTag);
        }
    }

    /**
     * Takes an AID List and converts it into a list of UppAid objects. The logic is as follows:
     * 1. Parse each tag into children of an aid object in a single pass
     * 2. Return the list of AID objects
     */
    public static List<UppAid> parseAids(ImmutableByteBuffer tag) {
        List<UppAid> aids = new ArrayList<>();
        ByteScanner scanner = new ByteScanner(tag, UppConstants.UPP_CHARSET);
        UppAid currentAid = null;

        while (!scanner.hasReadAll()) {
            ImmutableByteBuffer foundTag = scanner.readUntilByte((byte) 0x1C);
            ChipTag decodedTag = parseTagInternal(foundTag);
            // Example: fields 4F, 50, 4F, 87 give two UppAid objects, the first holding 4F and 50,
            // the second 4F and 87. Tags before the first 4F belong to no AID and are dropped.
            if (decodedTag.getId() == 0x4F) { //0x4F is the aid tag id.
                if (currentAid != null) {
                    aids.add(currentAid);
                }
                currentAid = new UppAid(decodedTag);
            }

            if (currentAid != null) {
                // The 4F tag that opened an AID is also added to it as a child.
                currentAid.addTag(decodedTag);
            }
        }

        // The last AID has no following 4F to close it, so it is added here.
        if (currentAid != null) {
            aids.add(currentAid);
        }

        return aids;
    }

    @SuppressWarnings("NewMethodNamingConvention")
    static ChipTag parseTagInternal(ImmutableByteBuffer tag) {
        ByteScanner scanner = new ByteScanner(tag, UppConstants.UPP_CHARSET);
        byte uppType = scanner.readByte();
        // An unknown type letter throws IllegalStateException with the byte shown as a number; a
        // bad format letter or length further down throws IllegalArgumentException instead.
        if (uppType != 'T' && uppType != 'D' && uppType != '!') {
            throw new IllegalStateException("Unknown tag type: " + uppType);
        }

        ImmutableByteBuffer lenPortion;
        ImmutableByteBuffer idPortion = scanner.readUntilByte((byte) ':');
        lenPortion = scanner.readUntilByte((byte) ':');
        byte hexOrAscii = scanner.readByte();
        ImmutableByteBuffer valuePortion = scanner.readRestAsBuffer();
        int tagId = idPortion.parseAsciiHexInt(0, idPortion.size());
        // Both the id and the length are ASCII hex, so "9F02" gives id 0x9F02 and "06" gives 6.
        int expectedLen = lenPortion.parseAsciiHexInt(0, lenPortion.size());

        ChipTag parsedTag;
        switch (hexOrAscii) {
            case 'a': {
                parsedTag = ChipTag.createAscii(tagId, valuePortion);
                break;
            }
            case 'h': {
                parsedTag = ChipTag.createBcd(tagId, valuePortion);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown format code in tag: " + hexOrAscii);
            }
        }

        // Compares the declared byte count with the bytes of the built tag, which rejects values
        // that were cut short or have extra bytes.
        if (expectedLen != parsedTag.getValue().length) {
            throw new IllegalArgumentException("Tag has incorrect length or we failed to parse it correctly!");
        }
        return parsedTag;
    }
}
