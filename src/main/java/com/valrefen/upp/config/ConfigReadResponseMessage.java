/*
 * Wraps a config read reply. The first data byte is a status, and only when it equals '2' is the
 * rest split into block, index and value entries, keyed by their numeric block and index. getValue
 * then finds a value by any ConfigId, returning null when the reply lacked that ID or the status
 * was not success.
 */
package com.valrefen.upp.config;

import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;

import java.util.LinkedHashMap;

/**
 * Utility class to facilitate reading and parsing config read message responses.
 */
public class ConfigReadResponseMessage {
    /**
     * Key for the values map; equals compares both numbers and hashCode mixes them as
     * block*961+index, so block 21, index 3 gives 20184.
     */
    private class ConfigIdPair {
        final int block;
        final int index;

        ConfigIdPair(int block, int index) {
            this.block = block;
            this.index = index;
        }

        @Override
        public int hashCode() {
            return block * 31 * 31 + index;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            ConfigIdPair other = (ConfigIdPair) o;
            return (block == other.block && index == other.index);
        }
    }

    private final boolean isSuccess;
    private static final byte SUCCESS_STATUS = '2';
    private final LinkedHashMap<ConfigIdPair, String> values;

    public ConfigReadResponseMessage(UppMessage message) {
        if (!message.getId().equals(UppMessageId.CONFIG_READ))
            throw new IllegalArgumentException("Message passed is not a config read!");

        values = new LinkedHashMap<ConfigIdPair, String>();
        final ImmutableByteBuffer data = message.getData();
        final ByteScanner scanner = new ByteScanner(data, UppConstants.UPP_CHARSET);
        // Any other status byte leaves values empty, so every getValue call on this object returns
        // null.
        this.isSuccess = scanner.readByte() == SUCCESS_STATUS;
        if (!this.isSuccess)
            return;
        this.parseValues(scanner);
    }

    /**
     * Reads each ID response (block, index and value, separated by 0x1D; responses separated by 0x1C)
     * and adds it to the collection of values.
     */
    private void parseValues(ByteScanner s) {
        while (!s.hasReadAll()) {
            // Reads up to the next 0x1C, or to the end for the last entry, so the reply needs no
            // trailing separator.
            final ImmutableByteBuffer response = s.readUntilByteOrRest((byte) 28);
            final ImmutableByteBuffer bId = response.sliceUntil(0, (byte) 29);
            final ImmutableByteBuffer iId = response.sliceUntil(bId.size() + 1, (byte) 29);
            // Skips block, separator, index and separator: for "21", 0x1D, "3", 0x1D, "A0" the
            // block is 2 bytes and the index 1, so the value starts at 1+2+1+1=5.
            final ImmutableByteBuffer value = response.slice(1 + bId.size() + iId.size() + 1);
            final int block = bId.parseAsciiInt(0, bId.size());
            final int index = iId.parseAsciiInt(0, iId.size());
            final String valStr = value.parseAsString(UppConstants.UPP_CHARSET);
            this.values.put(new ConfigIdPair(block, index), valStr);
        }
    }

    public boolean isSuccess() {
        return this.isSuccess;
    }

    /**
     * Widens the short block and index to int so the key equals one parsed from the reply;
     * KnownConfigId.EMV_AID_3, for example, looks up (21, 3).
     */
    public String getValue(ConfigId id) {
        final ConfigIdPair pair = new ConfigIdPair(id.getBlock(), id.getIndex());
        return this.values.get(pair);
    }
}
