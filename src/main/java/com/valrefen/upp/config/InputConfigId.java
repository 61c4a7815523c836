package com.valrefen.upp.config;

import com.valrefen.upp.config.KnownConfigId.BlockId;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements {@link ConfigId} for any block & index combination.
 */
public final class InputConfigId implements ConfigId {
    private final short block;
    private final short index;

    /**
     * Fetches a config ID. If possible, the ID will reference a known ID defined by {@link KnownConfigId}.
     * If not possible to reference a known ID, a new input ID is built to represent the provided the parameters.
     *
     * @param block Valid block
     * @param index Valid index
     * @return A representation of the config ID provided.
     */
    public static ConfigId get(int block, int index) {
        // Returns the matching KnownConfigId when one exists, so callers may get an enum constant
        // rather than a new object.
        final BlockId bId = ConfigRequestHelper.blockMap.get(block);
        if (bId != null) {
            final List<KnownConfigId> ids = ConfigRequestHelper.configMap.get(bId);
            for (int i = 0; i < ids.size(); i++) {
                final KnownConfigId cId = ids.get(i);
                if (cId.index == index)
                    return cId;
            }
        }
        return new InputConfigId(block, index);
    }

    /**
     * Builds a {@link ConfigId} from an id key.
     *
     * @param id Valid key should be two numbers separated by an underscore.
     *
     * @return A representation of the config ID provided.
     */
    public static ConfigId get(String id) {
        // Up to four digits each, so "21_3" matches while "21-3" and "12345_1" throw.
        final Pattern PATTERN = Pattern.compile("^([0-9]{1,4})_([0-9]{1,4})$");
        final Matcher m = PATTERN.matcher(id);
        if(!m.find()) {
            throw new IllegalArgumentException("Invalid config ID format: " + id);
        }
        final String block = m.group(1);
        final String index = m.group(2);
        return InputConfigId.get(Integer.parseInt(block), Integer.parseInt(index));
    }

    /**
     * Represents a block & index combination not covered by {@link KnownConfigId}.
     *
     * @param block Valid block number
     * @param index Valid index number
     */
    private InputConfigId(int block, int index) {
        // Narrowed to short; four-digit input fits, larger ints from get(int, int) wrap.
        this.block = (short) block;
        this.index = (short) index;
    }

    @Override
    public short getBlock() {
        return this.block;
    }

    @Override
    public short getIndex() {
        return this.index;
    }
}
