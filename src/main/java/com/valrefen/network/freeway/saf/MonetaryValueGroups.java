/*
 * Holds one BigDecimal amount for each MonetaryValueGroup constant, read either through the public
 * final fields or through getGroup. Values come from the chainable Builder, whose build() passes
 * itself to the private constructor. The public no-argument constructor instead leaves every
 * amount null, and any group not given to the Builder is also null.
 */
package com.valrefen.network.freeway.saf;

import java.math.BigDecimal;

public class MonetaryValueGroups {

    public final BigDecimal defaultGroup;
    public final BigDecimal authGroup;
    public final BigDecimal captureGroup;
    public final BigDecimal saleGroup;
    public final BigDecimal refundGroup;
    public final BigDecimal voidGroup;

    /**
     * Maps each constant to its field, so getGroup(REFUND) returns refundGroup. The default branch
     * yields null, and a null argument throws NullPointerException from the switch.
     */
    public BigDecimal getGroup(MonetaryValueGroup group) {
        switch (group) {
            case DEFAULT:
                return defaultGroup;
            case AUTH:
                return authGroup;
            case CAPTURE:
                return captureGroup;
            case SALE:
                return saleGroup;
            case REFUND:
                return refundGroup;
            case VOID:
                return voidGroup;
            default:
                return null;
        }
    }

    /**
     * Copies the builder's six values once, so later changes to the Builder do not reach an object
     * already built.
     */
    private MonetaryValueGroups(final Builder builder) {
        defaultGroup = builder.defaultGroup;
        authGroup = builder.authGroup;
        captureGroup = builder.captureGroup;
        saleGroup = builder.saleGroup;
        refundGroup = builder.refundGroup;
        voidGroup = builder.voidGroup;
    }

    public MonetaryValueGroups() {
        this.defaultGroup = null;
        this.authGroup = null;
        this.captureGroup = null;
        this.saleGroup = null;
        this.refundGroup = null;
        this.voidGroup = null;
    }

    /**
     * Each setter replaces one amount and returns the builder for chaining; setting the same group
     * twice keeps the last value.
     */
    public static class Builder {
        private BigDecimal defaultGroup;
        private BigDecimal authGroup;
        private BigDecimal captureGroup;
        private BigDecimal saleGroup;
        private BigDecimal refundGroup;
        private BigDecimal voidGroup;

        public Builder defaultGroup(final BigDecimal defaultGroup) {
            this.defaultGroup = defaultGroup;
            return this;
        }

        public Builder authGroup(final BigDecimal authGroup) {
            this.authGroup = authGroup;
            return this;
        }

        public Builder captureGroup(final BigDecimal captureGroup) {
            this.captureGroup = captureGroup;
            return this;
        }

        public Builder saleGroup(final BigDecimal saleGroup) {
            this.saleGroup = saleGroup;
            return this;
        }

        public Builder refundGroup(final BigDecimal refundGroup) {
            this.refundGroup = refundGroup;
            return this;
        }

        public Builder voidGroup(final BigDecimal voidGroup) {
            this.voidGroup = voidGroup;
            return this;
        }

        public MonetaryValueGroups build() {
            return new MonetaryValueGroups(this);
        }
    }
}
