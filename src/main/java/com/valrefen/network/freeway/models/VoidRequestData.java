/*
 * Describes a void service request made of a run attribute and an optional reason element,
 * serialized with Simple XML. Every constructor sets run to true and shouldRun returns true, so a
 * void request built any way is marked to run. A shared default instance carries the CANCEL
 * reason.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public final class VoidRequestData implements IServiceRequest {

    // Attributes
    @Attribute(name = "run")
    private final boolean run;

    // Elements
    @Element(required = false)
    public final VoidServiceReason reason;

    /**
     * Built once when the class loads and handed out by basic(). Its fields are final, so callers
     * cannot change this shared value.
     */
    private static final VoidRequestData BASIC = VoidRequestData.builder()
                                                          .reason(VoidServiceReason.getDefault())
                                                          .build();

    /**
     * Provides a void request data object with the default reason.
     *
     * @return the default void request data
     */
    public static VoidRequestData basic() {
        return BASIC;
    }

    /**
     * Default constructor used by the XML deserializer
     */
    public VoidRequestData() {
        this.run = true;
        this.reason = VoidServiceReason.getDefault();
    }

    // The deserialized run value is ignored; run is always true
    public VoidRequestData(@org.simpleframework.xml.Attribute(name = "run") boolean defaultRun, @Element(name = "reason") VoidServiceReason reason) {
        this.run = true;
        this.reason = reason;
    }

    /**
     * Stores the given reason unchanged; a null reason is kept and no default is substituted.
     */
    public VoidRequestData(VoidServiceReason reason) {
        this.run = true;
        this.reason = reason;
    }

    public static VoidRequestDataBuilder builder() {
        return new VoidRequestDataBuilder();
    }

    public VoidServiceReason reason() {
        return reason;
    }

    @Override public boolean shouldRun() {
        return true;
    }

    public static class VoidRequestDataBuilder {
        private VoidServiceReason reason;

        VoidRequestDataBuilder() {}

        public VoidRequestDataBuilder reason(VoidServiceReason reason) {
            this.reason = reason;
            return this;
        }

        public VoidRequestData build() {
            // A builder whose reason was never set yields a request with a null reason, not the
            // CANCEL default.
            return new VoidRequestData(this.reason);
        }

        @Override
        public String toString() {
            return "VoidRequestData.VoidRequestDataBuilder(reason=" + reason + ")";
        }
    }
}
