/*
 * Represents one tax entry, a type label and an amount written as attributes of a tax XML element,
 * with a builder for creating entries in code.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "tax", strict = false)
public final class Tax {

    @Attribute(name = "type")
    private String type;
    @Attribute(name = "amount")
    private BigDecimal amount;

    public static TaxBuilder builder() {
        return new TaxBuilder();
    }

    public String type() {
        return this.type;
    }

    public BigDecimal amount() {
        return this.amount;
    }

    public Tax(String type, BigDecimal amount) {
        this.type = type;
        this.amount = amount;
    }

    public Tax() {
    }

    public static class TaxBuilder {
        private String type;

        private BigDecimal amount;

        TaxBuilder() {
        }

        public TaxBuilder type(String type) {
            this.type = type;
            return this;
        }

        public TaxBuilder amount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        /**
         * There are no checks here, so an unset type or amount reaches the object as null.
         */
        public Tax build() {
            return new Tax(this.type, this.amount);
        }

        public String toString() {
            return "Tax.TaxBuilder(type=" + this.type + ", amount=" + this.amount + ")";
        }
    }
}
