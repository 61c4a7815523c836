/*
 * Abstract base that fixes a merchant's id and VasType at construction; each subclass passes in
 * its own type.
 */
package com.valrefen.poilib.vas;

public abstract class VasMerchant {

    protected final String id;
    protected final VasType type;

    protected VasMerchant(String id, VasType type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public VasType getType() {
        return type;
    }
}
