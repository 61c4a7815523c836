package com.valrefen.upp;

import com.valrefen.poilib.util.ImmutableByteBuffer;

/**
 * Represents a single Upp Message with a type {@link UppMessageId} and byte array data. The data
 * shall be represented by an {@link ImmutableByteBuffer} to prevent overwriting of the byte
 * elements
 */
public final class UppMessage {
    /**
     * Message id plus payload, held as an ImmutableByteBuffer so readers cannot change the bytes
     * in place.
     */
    private final UppMessageId id;
    private final ImmutableByteBuffer buffer;

    /**
     * Constructs this data object with a wrapper around the byte buffer {@link
     * ImmutableByteBuffer#create(byte[])}
     *
     * @param id         The {@link UppMessageId} of this message
     * @param dataBuffer An array of bytes to create an {@link ImmutableByteBuffer} with
     */
    public UppMessage(UppMessageId id, byte[] dataBuffer) {
        // Wraps the array with ImmutableByteBuffer.create. Whether the array is copied depends on
        // create.
        this(id, ImmutableByteBuffer.create(dataBuffer));
    }

    /**
     * Constructs this data object with a wrapper around the byte buffer
     *
     * @param id         The {@link UppMessageId} of this message
     * @param dataBuffer An {@link ImmutableByteBuffer} with the upp message payload data
     */
    public UppMessage(UppMessageId id, ImmutableByteBuffer dataBuffer) {
        this.id = id;
        this.buffer = dataBuffer;
    }

    /**
     * Simple getter for tthe message's {@link UppMessageId}
     *
     * @return The {@link UppMessageId} of this message
     */
    public UppMessageId getId() {
        return id;
    }

    /**
     * Simple getter for the message's {@link ImmutableByteBuffer}
     *
     * @return The {@link ImmutableByteBuffer} of this message
     */
    public ImmutableByteBuffer getData() {
        return buffer;
    }

    /**
     * Simple getter for the first byte of the message data
     *
     * @return the message data's first byte
     */
    public int getFirstByte() {
        // Reads index 0, so this assumes a non-empty payload.
        return buffer.get(0);
    }
}
