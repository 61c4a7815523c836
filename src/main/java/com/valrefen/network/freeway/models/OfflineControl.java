package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** Offline control XML element representation*/
@Root(strict = false)
public final class OfflineControl {

    /**
     * Offline control designator
     */
    @Element(required = false)
    final String dtk;

    /**
     * How many times previous offline transaction was attempted
     */
    @Element(required = false)
    final Integer retryCount;

    /**
     * dtk is sent as the literal text "true" or "false" taken from the boolean flag.
     */
    public OfflineControl(final boolean isOffline, final int retryCount) {
        this(isOffline ? "true" : "false", retryCount);
    }

    /**
     * Constructor used by simple-xml to restore the fields.
     */
    private OfflineControl(@Element(name = "dtk") final String dtk,
                           @Element(name = "retryCount") final Integer retryCount) {
        // This constructor is private, so code outside the class must use the public boolean form,
        // which always sets both fields; only a parsed document can leave them null.
        this.dtk = dtk;
        this.retryCount = retryCount;
    }

    public String dtk() {
        return dtk;
    }

    public Integer retryCount() {
        return retryCount;
    }
}
