/*
 * Carries optional invoice header details that Simple XML maps to child elements, with
 * customerPurchaseOrderNumber written as customerPO. Instances cannot change once built: callers
 * set values on InvoiceHeaderBuilder and call build, while reading goes through the annotated
 * private constructor. strict = false lets reading ignore elements this class does not declare,
 * and every element is optional, so any field may be null.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Additional information about a Payment Method Invoice Header
 */
@Root(strict = false)
public final class InvoiceHeader {
    /**
     * The business day of the transaction.
     */
    @Element(
            required = false)
    final String businessDate;

    /**
     * Invoice number kept as a string, optional like the other elements, so it stays null when
     * absent.
     */
    @Element(
            required = false)
    final String invoiceNumber;

    /**
     * The date fields are plain strings, so no format is checked on build or read.
     */
    @Element(
            required = false)
    final String invoiceDate;

    @Element(
            required = false)
    final String purchaserOrderDate;

    /**
     * Null when the goodsIndicator element is missing or the builder never set it.
     */
    @Element(
            required = false)
    final GoodsIndicatorType goodsIndicator;
    /**
     * The customer's purchase order number.
     */
    @Element(
            name = "customerPO",
            required = false)
    final String customerPurchaseOrderNumber;
    /**
     * A code identifying the purchaser of the goods or services.
     */
    @Element(
            required = false)
    final String purchaserCode;

    /**
     * Each parameter's element name must equal its field's element name, customerPO included, or
     * Simple XML cannot match this constructor when reading.
     */
    private InvoiceHeader(@Element(name = "businessDate") String businessDate,
            @Element(name = "invoiceNumber") String invoiceNumber, @Element(name = "invoiceDate") String invoiceDate,
            @Element(name = "purchaserOrderDate") String purchaserOrderDate,
            @Element(name = "goodsIndicator") GoodsIndicatorType goodsIndicator,
            @Element(name = "customerPO") String customerPurchaseOrderNumber,
            @Element(name = "purchaserCode") String purchaserCode) {
        this.businessDate = businessDate;
        this.invoiceNumber = invoiceNumber;
        this.invoiceDate = invoiceDate;
        this.purchaserOrderDate = purchaserOrderDate;
        this.goodsIndicator = goodsIndicator;
        this.customerPurchaseOrderNumber = customerPurchaseOrderNumber;
        this.purchaserCode = purchaserCode;
    }

    /**
     * Each call starts a fresh builder, so headers built from different builders share no state.
     */
    public static InvoiceHeaderBuilder builder() {
        return new InvoiceHeaderBuilder();
    }

    public String businessDate() {
        return businessDate;
    }

    public String invoiceNumber() {
        return invoiceNumber;
    }

    public String invoiceDate() {
        return invoiceDate;
    }

    public String purchaserOrderDate() {
        return purchaserOrderDate;
    }

    public GoodsIndicatorType goodsIndicator() {
        return goodsIndicator;
    }

    /**
     * Returns the value read from or written to the customerPO element.
     */
    public String customerPurchaseOrderNumber() {
        return customerPurchaseOrderNumber;
    }

    public String purchaserCode() {
        return purchaserCode;
    }

    /**
     * Collects values in any order, and fields left unset stay null in the built header.
     */
    public static class InvoiceHeaderBuilder {
        private String businessDate;
        private String customerPurchaseOrderNumber;
        private GoodsIndicatorType goodsIndicator;
        private String invoiceDate;
        private String invoiceNumber;
        private String purchaserCode;
        private String purchaserOrderDate;

        InvoiceHeaderBuilder() {}

        /**
         * Each setter overwrites the previous value and returns this for chaining, so the last
         * call for a field wins.
         */
        public InvoiceHeaderBuilder businessDate(String businessDate) {
            this.businessDate = businessDate;
            return this;
        }

        public InvoiceHeaderBuilder invoiceNumber(String invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
            return this;
        }

        public InvoiceHeaderBuilder invoiceDate(String invoiceDate) {
            this.invoiceDate = invoiceDate;
            return this;
        }

        public InvoiceHeaderBuilder purchaserOrderDate(String purchaserOrderDate) {
            this.purchaserOrderDate = purchaserOrderDate;
            return this;
        }

        public InvoiceHeaderBuilder goodsIndicator(GoodsIndicatorType goodsIndicator) {
            this.goodsIndicator = goodsIndicator;
            return this;
        }

        public InvoiceHeaderBuilder customerPurchaseOrderNumber(String customerPurchaseOrderNumber) {
            this.customerPurchaseOrderNumber = customerPurchaseOrderNumber;
            return this;
        }

        public InvoiceHeaderBuilder purchaserCode(String purchaserCode) {
            this.purchaserCode = purchaserCode;
            return this;
        }

        /**
         * The arguments follow the constructor's positional order, and several are Strings, so
         * swapping two would still compile yet put values in the wrong fields.
         */
        public InvoiceHeader build() {
            return new InvoiceHeader(businessDate, invoiceNumber, invoiceDate, purchaserOrderDate, goodsIndicator,
                    customerPurchaseOrderNumber, purchaserCode);
        }

        /**
         * Lists every pending builder value, nulls included, for debugging.
         */
        @Override
        public String toString() {
            return "InvoiceHeader.InvoiceHeaderBuilder(businessDate=" + businessDate + ", invoiceNumber="
                    + invoiceNumber + ", invoiceDate=" + invoiceDate + ", purchaserOrderDate=" + purchaserOrderDate
                    + ", goodsIndicator=" + goodsIndicator + ", customerPurchaseOrderNumber="
                    + customerPurchaseOrderNumber + ", purchaserCode=" + purchaserCode + ")";
        }
    }
}
