/*
 * An Aid built from one chip tag whose text value becomes the AID, plus a map of further chip tags
 * keyed by numeric tag id that the getters read by fixed ids.
 */
package com.valrefen.upp.card;

import com.valrefen.poilib.chip.Aid;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.upp.UppChipDataHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class UppAid extends Aid {

    private final ChipTag aidTag;
    private final Map<Integer, ChipTag> tagMap = new HashMap<>();

    public UppAid(ChipTag aidTag) {
        super(aidTag.getTextValue());
        this.aidTag = aidTag;
    }

    public String getUppTag() {
        return new String(UppChipDataHelper.serializeToUppTagBytes(Collections.singleton(aidTag)));
    }

    /**
     * Reads the map entry for 0x4f, not the constructor's tag, so it is null until such a tag is
     * passed to addTag.
     */
    public ChipTag getAidTag() {
        return tagMap.get(0x4f);
    }

    public ChipTag getApplicationTag() {
        return tagMap.get(0x87);
    }

    public ChipTag getLabelTag() {
        return tagMap.get(0x50);
    }

    public ChipTag getPreferredNameTag() {
        return tagMap.get(0x9f12);
    }

    public ChipTag getCodeTableIndexTag() {
        return tagMap.get(0x9f11);
    }

    public ChipTag getLanguagePrefTag() {
        return tagMap.get(0x5f2d);
    }

    public ChipTag getIssuerIdentificationNumTag() {
        return tagMap.get(0x42);
    }

    public Map<Integer, ChipTag> getTagMap() {
        return tagMap;
    }

    /**
     * A later tag with the same id replaces the earlier one.
     */
    public void addTag(ChipTag tag) {
        tagMap.put(tag.getId(), tag);
    }

    @Override
    public String getApplicationLabel() {
        // Throws NullPointerException unless a 0x50 tag was added first.
        return getLabelTag().getTextValue();
    }

}
