package com.valrefen.poilib.chip;

/**
 * A configuration id (key) and the chip tag id (value) that it is written under.
 */
public final class Pair {
    private final Long key;
    private final Long value;

    /**
     * Takes primitives, so neither getter returns null despite the boxed Long types.
     */
    public Pair(long key, long value) {
        this.key = key;
        this.value = value;
    }

    public Long getKey() {
        return key;
    }

    public Long getValue() {
        return value;
    }
}
