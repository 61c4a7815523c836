/*
 * Holds the request for the card inquiry service, which Simple XML serializes as a
 * ccInquiryService element with a run attribute and optional verifyMode and fields children.
 * Callers assemble it through the builder, and the annotated private constructor lets Simple XML
 * fill the final fields when reading.
 */
package com.valrefen.network.freeway.models;

import java.util.EnumSet;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false makes reading skip unknown elements and attributes instead of failing.
 */
@Root(name = "ccInquiryService",
        strict = false)
public final class InquiryRequestData implements IServiceRequest {
    @Attribute
    final boolean run;
    @Element(
            required = false)
    final InquiryServiceVerifyMode verifyMode;
    @Element(
            required = false)
    final EnumSet<InquiryServiceFieldType> fields;

    /**
     * The names in these parameter annotations must match the field annotations so Simple XML can
     * bind each value to this constructor.
     */
    private InquiryRequestData(@Attribute(name = "run") boolean run,
            @Element(name = "verifyMode") InquiryServiceVerifyMode verifyMode,
            @Element(name = "fields") EnumSet<InquiryServiceFieldType> fields) {
        this.run = run;
        this.verifyMode = verifyMode;
        this.fields = fields;
    }

    @Override
    public boolean shouldRun() {
        return run;
    }

    public static InquiryRequestDataBuilder builder() {
        return new InquiryRequestDataBuilder();
    }

    public InquiryServiceVerifyMode verifyMode() {
        return verifyMode;
    }

    public EnumSet<InquiryServiceFieldType> fields() {
        return fields;
    }

    /**
     * Until a setter is called, run is false and verifyMode and fields are null. build passes the
     * same EnumSet reference along, not a copy.
     */
    public static class InquiryRequestDataBuilder {
        private EnumSet<InquiryServiceFieldType> fields;
        private boolean run;
        private InquiryServiceVerifyMode verifyMode;

        InquiryRequestDataBuilder() {}

        public InquiryRequestDataBuilder run(boolean run) {
            this.run = run;
            return this;
        }

        public InquiryRequestDataBuilder verifyMode(InquiryServiceVerifyMode verifyMode) {
            this.verifyMode = verifyMode;
            return this;
        }

        public InquiryRequestDataBuilder fields(EnumSet<InquiryServiceFieldType> fields) {
            this.fields = fields;
            return this;
        }

        public InquiryRequestData build() {
            return new InquiryRequestData(run, verifyMode, fields);
        }

        @Override
        public String toString() {
            return "InquiryRequestData.InquiryRequestDataBuilder(run=" + run + ", verifyMode=" + verifyMode
                    + ", fields=" + fields + ")";
        }
    }
}
