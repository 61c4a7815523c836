package com.valrefen.poilib.chip;

import java.util.Arrays;
import java.util.TreeMap;

/**
 * Contains possibly sensitive ChipTag data as well as some which is definitely non-sensitive.
 */
public final class ChipTagHolder {

    final TreeMap<Integer, ChipTag> internalTags;
    final TreeMap<Integer, ChipTag> posTags;
    final int[] dataSensitiveTags;

    public ChipTagHolder(int[] additionalSensitiveTags) {
        internalTags = new TreeMap<>();
        posTags = new TreeMap<>();

        if (additionalSensitiveTags != null) {
            // The extra ids are appended after the internal-only ids and the whole list is sorted,
            // because isSensitiveTag uses binary search.
            int[] combinedTags = KnownTagIds.getInternalOnlyTags();
            dataSensitiveTags = Arrays.copyOf(combinedTags, combinedTags.length + additionalSensitiveTags.length);
            System.arraycopy(additionalSensitiveTags, 0, dataSensitiveTags, combinedTags.length, additionalSensitiveTags.length);
        } else {
            // This sorts the array returned by KnownTagIds in place.
            dataSensitiveTags = KnownTagIds.getInternalOnlyTags();
        }

        Arrays.sort(dataSensitiveTags);
    }

    public ChipTagHolder() {
        this(null);
    }

    public TreeMap<Integer, ChipTag> getPosTags() {
        return posTags;
    }

    public ChipTag get(int id) {
        //Check the POS Tags
        if (posTags.containsKey(id)) {
            return posTags.get(id);
        } else {
            //The ID must not be a POS Tag, so return the tag found in the INTERNAL Tags
            //The "get" function returns null if the tag doesn't exist in the INTERNAL Tags map.
            return internalTags.get(id);
        }
    }

    /**
     * Adds the specified tag.
     */
    public void put(Integer id, ChipTag tag) {
        // A put always goes to one map chosen by id, so an id is never stored in both maps.
        if (isSensitiveTag(id)) {
            internalTags.put(id, tag);
        } else {
            posTags.put(id, tag);
        }
    }


    public void clear() {
        internalTags.clear();
        posTags.clear();
    }

    private boolean isSensitiveTag(int id) {
        return Arrays.binarySearch(dataSensitiveTags, id) >= 0;
    }
}
