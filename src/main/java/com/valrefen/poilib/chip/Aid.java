/*
 * Value type pairing an AID string with an optional application label. Equality and hashing use
 * only the AID string, so two instances with different labels are equal and act as the same map
 * key.
 */
package com.valrefen.poilib.chip;

import java.util.Objects;

/**
 * Represents an Application Identifier
 */
public class Aid {

    private final String aid;
    private final String applicationLabel;

    /**
     * Creates an Aid whose application label is null.
     */
    public Aid(String aid) {
        this(aid, null);
    }

    public Aid(String aid, String applicationLabel) {
        this.aid = aid;
        this.applicationLabel = applicationLabel;
    }

    public String getAid() {
        return aid;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    @Override
    public String toString() {
        return aid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Aid)) return false;
        Aid aid1 = (Aid) o;
        return Objects.equals(aid, aid1.aid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(aid);
    }
}
