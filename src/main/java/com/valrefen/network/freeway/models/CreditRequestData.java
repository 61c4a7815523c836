/*
 * Describes the creditService section of a request: a run attribute that is always true plus
 * optional transType and industryDatatype elements, mapped through Simple XML. Instances come from
 * the no-argument constructor, which fills both elements with their defaults, from the builder,
 * which leaves unset values null, or from basic(), which returns one shared builder-made instance
 * with both values null. shouldRun reports the run attribute to callers that work through
 * IServiceRequest.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
/***
 * The data that composes a creditService request.
 *
 * <creditService run="true">
     <transType>CreditServiceTransType</transType>
     <industryDatatype>IndustryDataType</industryDatatype>
     </creditService>
 */
public final class CreditRequestData implements IServiceRequest {
    /**
     * Built once when the class loads, through the builder with nothing set, so both elements are
     * null and left out when written; basic() hands out this same instance every time.
     */
    private static final CreditRequestData BASIC  = CreditRequestData.builder().build();

    /**
     * Final with a constant initializer, so every instance carries true here, written as the run
     * attribute whatever any constructor is given.
     */
    @Attribute(name = "run")
    private final boolean run = true;
    @Element(name = "transType", required = false)
    final CreditServiceTransType transType;
    @Element(name = "industryDatatype", required = false)
    final IndustryDataType industryDataType;

     /**
      * Unlike build() with nothing set, this fills in CreditServiceTransType.getDefault(), which
      * is RETURN, and IndustryDataType.getDefault().
      */
     public CreditRequestData() {
        transType = CreditServiceTransType.getDefault();
        industryDataType = IndustryDataType.getDefault();
    }

    /**
     * The parameter annotations let the XML reader match constructor arguments to the parsed
     * attribute and elements by name; the run argument takes part in that match but is not stored,
     * because the field is fixed at true.
     */
    public CreditRequestData(@Attribute(name="run") boolean run,
                             @Element(name = "transType", required = false) CreditServiceTransType transType,
                             @Element(name = "industryDatatype", required = false) IndustryDataType industryDataType) {
        this.transType = transType;
        this.industryDataType = industryDataType;
    }

    public static CreditRequestData basic() {
        return BASIC;
    }

    public CreditRequestData(CreditServiceTransType transType, IndustryDataType industryDataType) {
        this.transType = transType;
        this.industryDataType = industryDataType;
    }

    public static CreditRequestDataBuilder builder() {
        return new CreditRequestDataBuilder();
    }

    public CreditServiceTransType transType() {
        return transType;
    }

    public IndustryDataType industryDataType() {
        return industryDataType;
    }

    /**
     * Returns the fixed run value, so it is true for every instance.
     */
    @Override
    public boolean shouldRun() {
        return run;
    }

    public static class CreditRequestDataBuilder {
        private CreditServiceTransType transType;
        private IndustryDataType industryDataType;

        CreditRequestDataBuilder() {
        }

        public CreditRequestDataBuilder transType(CreditServiceTransType transType) {
            this.transType = transType;
            return this;
        }

        public CreditRequestDataBuilder industryDataType(IndustryDataType industryDataType) {
            this.industryDataType = industryDataType;
            return this;
        }

        public CreditRequestData build() {
            return new CreditRequestData(transType, industryDataType);
        }

        public String toString() {
            return "CreditRequestData.CreditRequestDataBuilder(transType=" + this.transType + ", industryDataType=" + this.industryDataType + ")";
        }
    }
}
