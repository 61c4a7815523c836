package com.valrefen.binmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@code BinMap} holds and manages a collection of {@link BinMapping}s. The {@link BinMapping}s are
 * grouped into buckets depending on the length of their prefixes, and then sorted within those buckets
 * by their {@link BinMapping#getStart()} fields. The prefix length of the mappings is limited
 * to six digits (see {@link #MAX_MAPPING_LENGTH}).
 * <p>
 * Because {@code BinMap} instances have a fixed data set that is immutable after creation,
 * a {@code BinMap} instance alone is thread safe.
 */
public final class BinMap {
    /**
     * Bucket index is the start string's length minus one, so a start longer than six characters
     * or an empty start makes sortMappings index out of bounds.
     */
    private static final int MAX_MAPPING_LENGTH = 6;
    private final BinMapping[][] mappings;

    public BinMap(List<BinMapping> binMapping) {
        this.mappings = sortMappings(binMapping);
    }

    /**
     * Look up a {@link BinMapping} using the given BIN number's leading characters.
     *
     * @param binPrefix The BIN number to look up a mapping with.
     * @return The mapping that matches the BIN prefix, or {@code null} if there wasn't one.
     */
    public final BinMapping lookupMappingByPrefix(String binPrefix) {
        if (binPrefix == null || binPrefix.isEmpty()) { return null; }

        // Cut the prefix off at the first masking character.
        int endingIndex = Util.indexOfAny(binPrefix, 'X', 'x', '*');
        // "41X*" becomes "41"; a prefix that begins with a mask becomes empty and then compares
        // below every start string.
        if (endingIndex >= 0) { binPrefix = binPrefix.substring(0, endingIndex); }

        // Iterate through each bucket, and check each value against the provided BIN prefix.
        for (BinMapping[] list : mappings) {
            for (BinMapping binMapping : list) {
                // Comparison is lexicographic on strings, not numeric: "4111" lies between start
                // "41" and end "42" because "4111" < "42".
                if (binPrefix.compareTo(binMapping.getStartStr()) < 0) {
                    // We're below the range. Break out and check the next bucket.
                    // (They are guaranteed to be in ascending order.)
                    break;
                } else if (binPrefix.compareTo(binMapping.getEndStr()) < 0) {
                    // The BIN is within the range. So we can return the result!
                    return binMapping;
                }
            }
        }
        return null;
    }

    /**
     * Returns an array of buckets of {@link BinMapping}s. The {@link BinMapping}s are grouped into buckets
     * based on the length of their prefixes (see {@link #MAX_MAPPING_LENGTH}), and then sorted within
     * those buckets based on their {@link BinMapping#getStart()} fields.
     *
     * @param binMapping The list of {@link BinMapping}s to bucket and sort.
     * @return An array of arrays of {@link BinMapping}s.
     */
    private BinMapping[][] sortMappings(List<BinMapping> binMapping) {
        // Start with an array we have a bucket for each possible BIN mapping length.
        final ArrayList<BinMapping>[] tempMappings = new ArrayList[MAX_MAPPING_LENGTH];
        int numLists = 0;
        for (BinMapping mapping : binMapping) {
            // A start string with surrounding spaces is already trimmed here, so its length
            // reflects digits only.
            int currIndex = mapping.getStartStr().length() - 1;
            if (tempMappings[currIndex] == null) {
                tempMappings[currIndex] = new ArrayList<>();
                // numLists counts only lengths actually present, so the final array has no null or
                // empty buckets.
                numLists++;
            }
            tempMappings[currIndex].add(mapping);
        }

        // Create the final array that will hold the buckets and their contents.
        final BinMapping[][] finalMappings = new BinMapping[numLists][];
        int listIndex = 0;
        // We'll populate the final array in reverse order (longest prefix to shortest).
        for (int bucket = MAX_MAPPING_LENGTH - 1; bucket >= 0; bucket--) {
            ArrayList<BinMapping> list = tempMappings[bucket];
            // Make sure that we only add non-empty lists!
            if (list != null) {
                // Subtraction is safe here because starts are at most six digits, so the
                // difference cannot overflow an int.
                Collections.sort(list, (left, right) -> left.getStart() - right.getStart());
                finalMappings[listIndex] = list.toArray(new BinMapping[list.size()]);
                listIndex++;
            }
        }

        return finalMappings;
    }

    /**
     * Returns all mappings, flattened across buckets.
     */
    List<BinMapping> getMappings() {
        ArrayList<BinMapping> results = new ArrayList<>();
        for (BinMapping[] mappingArr: mappings) {
           Collections.addAll(results, mappingArr);
        }
        return results;
    }
}
