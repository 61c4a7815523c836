package com.valrefen.upp.config;

import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;
import com.valrefen.upp.config.KnownConfigId.BlockId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides functionality to simplify the creation of config request & response messages.
 */
public final class ConfigRequestHelper {
    /**
     * Bytes budgeted per ID in a read request; 240 / 6 = 40 IDs at most.
     */
    private static final int CONFIG_REQUEST_BYTES = 6;
    private static final int MAX_WRITE_REQUEST_BYTES = 240;
    public static final Map<Integer, BlockId> blockMap;
    public static final Map<BlockId, List<KnownConfigId>> configMap;

    static {
        final KnownConfigId[] cids = KnownConfigId.values();
        final BlockId[] bids = BlockId.values();
        final Map<BlockId, List<KnownConfigId>> cMap = new LinkedHashMap<BlockId, List<KnownConfigId>>(bids.length + 1);
        final Map<Integer, BlockId> bMap = new LinkedHashMap<Integer, BlockId>();
        // Sorting by index keeps each block's list in ascending index order, whatever the enum
        // order.
        Arrays.sort(cids, (a, b) -> a.index - b.index);
        // Blocks go in by ascending value, so both maps iterate in numeric order.
        Arrays.sort(bids, (a, b) -> a.value - b.value);
        for (BlockId id : bids) {
            bMap.put((int) id.value, id);
            cMap.put(id, new ArrayList<KnownConfigId>());
        }
        for (KnownConfigId id : cids) {
            // Every known ID's block is already a key, since all BlockId values were added above.
            cMap.get(id.blockID).add(id);
        }
        blockMap = Collections.unmodifiableMap(bMap);
        configMap = Collections.unmodifiableMap(cMap);
    }

    /**
     * Creates a single message requesting the value of the config IDs provided, assuming the data can be contained
     * in one message.
     *
     * Use {@link #createConfigReadMessages(ConfigId...)} instead to guarantee complete coverage.
     *
     * @param ids Any number of config IDs to add to the message.
     * @return A single config read request message to send to a terminal.
     *
     * @throws IllegalArgumentException When asking for more than 40 IDs at a time.
     */
    public static UppMessage createConfigReadMessage(ConfigId... ids) {
        // Rejects more than 40 IDs up front, so only the first payload is returned and none are
        // dropped.
        if ((ids.length * CONFIG_REQUEST_BYTES) > MAX_WRITE_REQUEST_BYTES)
            throw new IllegalArgumentException("Too much data to send in one request!");
        return ConfigRequestHelper.createConfigReadMessages(ids).get(0);
    }

    /**
     * Creates one or more messages to cover all provided config IDs.
     *
     * @param ids Any number of config IDs to build for.
     * @return One or more read messages that together cover all provided config IDs.
     */
    public static List<UppMessage> createConfigReadMessages(ConfigId... ids) {
        final List<UppMessage> messages = new ArrayList<>();
        final List<byte[]> payloads = ConfigRequestHelper.createConfigReadPayload(ids);
        for (byte[] p : payloads) {
            messages.add(new UppMessage(UppMessageId.CONFIG_READ, p));
        }
        return messages;
    }

    public static UppMessage createConfigWriteMessage(ConfigElementRequest... configElements) {
        return new UppMessage(UppMessageId.CONFIG_WRITE, ConfigRequestHelper.createConfigWritePayload(configElements));
    }

    /**
     * Creates the data portions of config read messages, built with {@link UppPayloadBuilder}.
     *
     * @param requests The config IDs to read.
     * @return Message payloads, a new one started whenever the current one exceeds 234 bytes.
     */
    static List<byte[]> createConfigReadPayload(ConfigId[] requests) {
        if (requests == null || requests.length == 0)
            throw new IllegalArgumentException("Cannot build read request with zero args!");
        final List<byte[]> payloads = new ArrayList<>();
        UppPayloadBuilder builder = new UppPayloadBuilder();
        for (ConfigId r : requests) {
            // The byte-28 separator goes only between entries, never before the first.
            if (builder.size() > 0) {
                builder.fs();
            }
            builder.addConfigIndex(r.getBlock()) // ConfigId exposes block & index through its interface.
                    .gs()
                    .addConfigIndex(r.getIndex());
            // A payload is closed only after it passes 234 bytes, so it can hold one entry beyond
            // that limit before being split.
            if (builder.size() > 234) { // only this many bytes are available for all the requests.
                payloads.add(builder.build());
                builder = new UppPayloadBuilder();
            }
        }
        // Skips an empty trailing payload when the last entry just closed one.
        if (builder.size() > 0) {
            payloads.add(builder.build());
        }
        return payloads;
    }

    static byte[] createConfigWritePayload(ConfigElementRequest... configElements) {
        if (configElements == null || configElements.length == 0)
            throw new IllegalArgumentException("Cannot build read request with zero args!");
        final UppPayloadBuilder builder = new UppPayloadBuilder();
        // The first entry is written without a leading separator; each later one is preceded by
        // one.
        final ConfigElementRequest firstRequest = configElements[0];
        builder.addConfigIndex(firstRequest.getConfigId().getBlock())
                .gs()
                .addConfigIndex(firstRequest.getConfigId().getIndex())
                .gs()
                .add(firstRequest.getInputValue());
        for (int i = 1; i < configElements.length; i++) {
            ConfigElementRequest r = configElements[i];
            builder.fs()
                    .addConfigIndex(r.getConfigId().getBlock())
                    .gs()
                    .addConfigIndex(r.getConfigId().getIndex())
                    .gs()
                    .add(r.getInputValue());
        }
        // Writes are never split; the whole payload must fit in 240 bytes or the call fails.
        if (builder.size() > MAX_WRITE_REQUEST_BYTES) {
            throw new IllegalArgumentException("Too much data to send in one request!");
        }
        return builder.build();
    }
}
