/*
 * Builds byte payloads for UPP EMV messages with UppPayloadBuilder. Each payload starts with a
 * subcommand string and field separators, followed by the subcommand's arguments. Chip tag lists
 * are serialized by UppChipDataHelper or written as colon-separated hex tag ids. Null or empty
 * inputs are rejected where noted, and the AID selection payload is also wrapped in an EMV_MESSAGE
 * UppMessage.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.upp.UppChipDataHelper;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;
import com.valrefen.upp.card.UppAid;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class EmvMessageRequestHelper {

    public static final String OFFLINE_PIN_ENTRY = "O";
    public static final String ONLINE_PIN_ENTRY = "N";

    private static final String AID_SELECTION_SUBCOMMAND = "12.0000";
    private static final String LIST_AID_OR_NO_CHANGE = "0";
    private static final String SINGLE_AID = "1";

    private EmvMessageRequestHelper() {
    }

    /**
     * Subcommand 04.0000, a separator, then the serialized tag bytes with no trailing separator.
     */
    public static byte[] createAuthResponsePayload(Iterable<ChipTag> tagsToWrite) {
        return new UppPayloadBuilder().add("04.0000").fs()
                .add(UppChipDataHelper.serializeToUppTagBytes(tagsToWrite)).build();
    }

    /**
     * When isReEntry is false, the payload carries "G" and then "V" after the "NO" field; when it
     * is true, both addSafe calls receive null instead.
     */
    public static byte[] createStartMessagePayload(boolean isReEntry) {
        // O - Can prompt for offline PIN
        // Note: this is actually the transaction initialization
        return new UppPayloadBuilder().add("00.0000").fs().add("N").add(OFFLINE_PIN_ENTRY).fs().addSafe(isReEntry ? null : "G")
                .addSafe(!isReEntry ? "V" : null).fs(3).build();
    }

    public static byte[] createStatusMessagePayload() {
        // Same "NO" field as the start payload, but with subcommand 01.0000 and none of the
        // re-entry flags.
        return new UppPayloadBuilder().add("01.0000").fs().add("N").add(OFFLINE_PIN_ENTRY).fs(3).build();
    }

    public static UppMessage createAidSelectionMessage() {
        // An empty list gives subcommand, separator, "0", separator, with no AID entries.
        return new UppMessage(UppMessageId.EMV_MESSAGE, createAidSelectionPayload(Collections.emptyList()));
    }

    public static UppMessage createAidSelectionMessage(List<UppAid> filteredAids) {
        return new UppMessage(UppMessageId.EMV_MESSAGE, createAidSelectionPayload(filteredAids));
    }

    /**
     * Exactly one AID selects "1"; any other size, including zero, selects "0". For example, two
     * AIDs give 12.0000, fs, 0, fs, tag1, fs, tag2, fs, with each AID followed by its own
     * separator in list order.
     */
    private static byte[] createAidSelectionPayload(List<UppAid> filteredAids) {
        // 12.0000 = subcommand
        // 0 - Host AID list for no change
        // 1 - Single AID
        // The order that we would like applications on the card to be displayed to the cardholder
        UppPayloadBuilder payloadBuilder = new UppPayloadBuilder().add(AID_SELECTION_SUBCOMMAND).fs()
                .add(filteredAids.size() == 1 ? SINGLE_AID : LIST_AID_OR_NO_CHANGE).fs();

        for (UppAid aid : filteredAids) {
            payloadBuilder.add(aid.getUppTag()).fs();
        }
        return payloadBuilder.build();
    }

    public static byte[] createExtraTagsPayload(Iterable<ChipTag> valuesToSend) throws PoiLibFailureException {
        // 10.0000 = get tag subcommand
        // T = Transmit data
        // List of tags we want sent, as hex tag ids separated by :
        if (valuesToSend == null) {
            // A null iterable is a caller bug, so it gets an unchecked exception; an empty one
            // gets the checked PoiLibFailureException below.
            throw new IllegalArgumentException("RequiredTags cannot be null!");
        }

        UppPayloadBuilder payloadBuilder = new UppPayloadBuilder().add("10.0000").fs()
                .add((byte) 'T').fs();
        Iterator<ChipTag> iterator = valuesToSend.iterator();
        if (iterator.hasNext()) {
            // The first id is written without a leading colon, so ids A, B, C produce A:B:C
            // followed by one closing separator.
            payloadBuilder.add(iterator.next().getIdAsHexString());
        } else {
            throw new PoiLibFailureException("Error creating extra tags payload");
        }

        while (iterator.hasNext()) {
            payloadBuilder.add((byte) ':');
            payloadBuilder.add(iterator.next().getIdAsHexString());
        }
        return payloadBuilder.fs().build();
    }

    public static byte[] resumeAndSkipAutoPromptAtClessTransEnd() {
        // 09.0000 = resume subcommand
        // J - Resume, skip automatic action at cless transaction end
        return new UppPayloadBuilder().add("09.0000").fs().add("J").fs().build();
    }

    public static byte[] resumeEmvFromSuspend() {
        // 09.0000 = resume subcommand
        // R - Resume
        return new UppPayloadBuilder().add("09.0000").fs().add("R").fs().build();
    }

    public static byte[] createSetTagsPayload(Iterable<ChipTag> tagsToWrite) {
        // 09.0000 = subcommand
        // T = Transmit data
        if (tagsToWrite == null) {
            throw new IllegalArgumentException("tagsToWrite cannot be null!");
        }

        // Same 09.0000 subcommand as the resume payloads, but with action 'T' followed by the
        // serialized tags and no trailing separator.
        return new UppPayloadBuilder().add("09.0000").fs().add((byte) 'T')
                .fs().add(UppChipDataHelper.serializeToUppTagBytes(tagsToWrite)).build();
    }
}
