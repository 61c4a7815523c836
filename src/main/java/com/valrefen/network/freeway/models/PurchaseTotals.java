/*
 * Holds the monetary totals of a purchase and maps them to and from a purchaseTotals XML element
 * through Simple XML annotations. Every element is optional, so a total missing from the XML stays
 * null rather than zero, and readers must null-check before doing arithmetic. Instances come
 * either from the XML library, which calls the no-argument constructor and then fills the
 * annotated fields, or from the nested builder, which collects values in any order and passes them
 * to the all-arguments constructor in build(). Nothing is computed or checked here, and every
 * value is stored exactly as given.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, child elements that match no field are skipped when reading instead of
 * causing a failure.
 */
@Root(name = "purchaseTotals", strict = false)
public final class PurchaseTotals {

    /**
     * Read from a taxDetail element that wraps one child element per Tax entry; when that element
     * is absent the field is null, not an empty list.
     */
    @ElementList(name = "taxDetail", required = false)
    private List<Tax> taxDetail;
    @Element(name = "currency", required = false)
    private Currency currency;
    @Element(name = "discountTotal", required = false)
    private BigDecimal discountTotal;
    @Element(name = "dutyTotal", required = false)
    private BigDecimal dutyTotal;
    @Element(name = "freightTotal", required = false)
    private BigDecimal freightTotal;
    @Element(name = "taxTotal", required = false)
    private BigDecimal taxTotal;
    /**
     * Public, unlike most fields, so code can reassign it after construction without going through
     * the builder; tipAmount() returns whatever was last assigned.
     */
    @Element(name = "tipAmount", required = false)
    public BigDecimal tipAmount;
    @Element(name = "debitSurcharge", required = false)
    private BigDecimal debitSurcharge;
    @Element(name = "cashBackAmount", required = false)
    private BigDecimal cashBackAmount;
    @Element(name = "invoiceTotal", required = false)
    private BigDecimal invoiceTotal;
    @Element(name = "overtender", required = false)
    private BigDecimal overtender;
    @Element(name = "eidAmount", required = false)
    private BigDecimal eidAmount;
    /**
     * Also public and reassignable, like tipAmount, although the constructor and builder set it
     * the same way as the private totals.
     */
    @Element(name = "chargeAmount", required = false)
    public BigDecimal chargeAmount;

    /**
     * The builder's constructor is package-private, so code outside this package can start a
     * builder only here.
     */
    public static PurchaseTotalsBuilder builder() {
        return new PurchaseTotalsBuilder();
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through the returned list show
     * up in this object and in any other object built from the same list.
     */
    public List<Tax> taxDetail() {
        return this.taxDetail;
    }

    public Currency currency() {
        return this.currency;
    }

    public BigDecimal discountTotal() {
        return this.discountTotal;
    }

    public BigDecimal dutyTotal() {
        return this.dutyTotal;
    }

    public BigDecimal freightTotal() {
        return this.freightTotal;
    }

    public BigDecimal taxTotal() {
        return this.taxTotal;
    }

    public BigDecimal tipAmount() {
        return this.tipAmount;
    }

    public BigDecimal debitSurcharge() {
        return this.debitSurcharge;
    }

    public BigDecimal cashBackAmount() {
        return this.cashBackAmount;
    }

    public BigDecimal invoiceTotal() {
        return this.invoiceTotal;
    }

    public BigDecimal overtender() {
        return this.overtender;
    }

    public BigDecimal eidAmount() {
        return this.eidAmount;
    }

    public BigDecimal chargeAmount() {
        return this.chargeAmount;
    }

    /**
     * Arguments are assigned in declaration order with no checks. Eleven of them are BigDecimal,
     * so two swapped amounts still compile and silently land in the wrong fields, which is why
     * build() must keep this exact order.
     */
    public PurchaseTotals(List<Tax> taxDetail, Currency currency, BigDecimal discountTotal, BigDecimal dutyTotal, BigDecimal freightTotal, BigDecimal taxTotal, BigDecimal tipAmount, BigDecimal debitSurcharge, BigDecimal cashBackAmount, BigDecimal invoiceTotal, BigDecimal overtender, BigDecimal eidAmount, BigDecimal chargeAmount) {
        this.taxDetail = taxDetail;
        this.currency = currency;
        this.discountTotal = discountTotal;
        this.dutyTotal = dutyTotal;
        this.freightTotal = freightTotal;
        this.taxTotal = taxTotal;
        this.tipAmount = tipAmount;
        this.debitSurcharge = debitSurcharge;
        this.cashBackAmount = cashBackAmount;
        this.invoiceTotal = invoiceTotal;
        this.overtender = overtender;
        this.eidAmount = eidAmount;
        this.chargeAmount = chargeAmount;
    }

    /**
     * Used when reading XML: the library creates an empty instance and then sets each annotated
     * field it finds, leaving the rest null.
     */
    public PurchaseTotals() {
    }

    /**
     * Each setter overwrites the previous value and returns the same builder for chaining, and any
     * field that is never set reaches the constructor as null.
     */
    public static class PurchaseTotalsBuilder {
        private List<Tax> taxDetail;

        private Currency currency;

        private BigDecimal discountTotal;

        private BigDecimal dutyTotal;

        private BigDecimal freightTotal;

        private BigDecimal taxTotal;

        private BigDecimal tipAmount;

        private BigDecimal debitSurcharge;

        private BigDecimal cashBackAmount;

        private BigDecimal invoiceTotal;

        private BigDecimal overtender;

        private BigDecimal eidAmount;

        private BigDecimal chargeAmount;

        PurchaseTotalsBuilder() {
        }

        public PurchaseTotalsBuilder taxDetail(List<Tax> taxDetail) {
            this.taxDetail = taxDetail;
            return this;
        }

        public PurchaseTotalsBuilder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public PurchaseTotalsBuilder discountTotal(BigDecimal discountTotal) {
            this.discountTotal = discountTotal;
            return this;
        }

        public PurchaseTotalsBuilder dutyTotal(BigDecimal dutyTotal) {
            this.dutyTotal = dutyTotal;
            return this;
        }

        public PurchaseTotalsBuilder freightTotal(BigDecimal freightTotal) {
            this.freightTotal = freightTotal;
            return this;
        }

        public PurchaseTotalsBuilder taxTotal(BigDecimal taxTotal) {
            this.taxTotal = taxTotal;
            return this;
        }

        public PurchaseTotalsBuilder tipAmount(BigDecimal tipAmount) {
            this.tipAmount = tipAmount;
            return this;
        }

        public PurchaseTotalsBuilder debitSurcharge(BigDecimal debitSurcharge) {
            this.debitSurcharge = debitSurcharge;
            return this;
        }

        public PurchaseTotalsBuilder cashBackAmount(BigDecimal cashBackAmount) {
            this.cashBackAmount = cashBackAmount;
            return this;
        }

        public PurchaseTotalsBuilder invoiceTotal(BigDecimal invoiceTotal) {
            this.invoiceTotal = invoiceTotal;
            return this;
        }

        public PurchaseTotalsBuilder overtender(BigDecimal overtender) {
            this.overtender = overtender;
            return this;
        }

        public PurchaseTotalsBuilder eidAmount(BigDecimal eidAmount) {
            this.eidAmount = eidAmount;
            return this;
        }

        public PurchaseTotalsBuilder chargeAmount(BigDecimal chargeAmount) {
            this.chargeAmount = chargeAmount;
            return this;
        }

        /**
         * Makes a new instance on every call, so one builder can produce several objects, and they
         * share the same taxDetail list reference because nothing is copied.
         */
        public PurchaseTotals build() {
            return new PurchaseTotals(this.taxDetail, this.currency, this.discountTotal, this.dutyTotal, this.freightTotal, this.taxTotal, this.tipAmount, this.debitSurcharge, this.cashBackAmount, this.invoiceTotal, this.overtender, this.eidAmount, this.chargeAmount);
        }

        /**
         * Lists every collected value, with a null printed as "null".
         */
        public String toString() {
            return "PurchaseTotals.PurchaseTotalsBuilder(taxDetail=" + this.taxDetail + ", currency=" + this.currency + ", discountTotal=" + this.discountTotal + ", dutyTotal=" + this.dutyTotal + ", freightTotal=" + this.freightTotal + ", taxTotal=" + this.taxTotal + ", tipAmount=" + this.tipAmount + ", debitSurcharge=" + this.debitSurcharge + ", cashBackAmount=" + this.cashBackAmount + ", invoiceTotal=" + this.invoiceTotal + ", overtender=" + this.overtender + ", eidAmount=" + this.eidAmount + ", chargeAmount=" + this.chargeAmount + ")";
        }
    }
}
