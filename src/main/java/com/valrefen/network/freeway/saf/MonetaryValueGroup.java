/*
 * Transaction groups numbered 0 to 5 in declaration order.
 */
package com.valrefen.network.freeway.saf;

public enum MonetaryValueGroup {
    DEFAULT(0),
    AUTH(1),
    CAPTURE(2),
    SALE(3),
    REFUND(4),
    VOID(5);

    private final int valueOf;

    MonetaryValueGroup(final int value) {
        valueOf = value;
    }

    public int getValueOf() {
        return valueOf;
    }

    /**
     * Indexes values(), so 3 gives SALE; any index beyond 0 to 5 throws.
     */
    public static MonetaryValueGroup getGroup(int index) {
        return MonetaryValueGroup.values()[index];
    }
}
