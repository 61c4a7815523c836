/*
 * Holds the fields of a voidReply XML element, read through Simple XML or assembled with the
 * nested builder. The root is non-strict and every element is optional, so unknown elements are
 * skipped and any absent value reads as null. Most fields stay strings, amount included, while
 * reasonCode and reconciliationId are held as Integer and must parse as whole numbers. The
 * deserializer and the builder both end in the same private eight-argument constructor, and Lombok
 * derives equals and hashCode from all eight fields.
 */
package com.valrefen.network.freeway.models;

import lombok.EqualsAndHashCode;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@EqualsAndHashCode
@Root(name = "voidReply", strict = false)
public class VoidResponseData {

    @Element(required = false)
    final String prevRequestID;
    @Element(required = false)
    final String amount;
    @Element(required = false)
    final String processorResponseCode;
    @Element(required = false)
    final String processorResponseMessage;
    @Element(required = false)
    final String processorTransactionId;
    /**
     * Typed Integer rather than String, so Simple XML converts the element text to a number; a
     * reply lacking the element leaves it null.
     */
    @Element(required = false)
    final Integer reasonCode;
    /**
     * Also an Integer, so callers that unbox it must check for null first, since auto-unboxing
     * null throws a NullPointerException.
     */
    @Element(required = false)
    final Integer reconciliationId;
    @Element(required = false)
    final String requestDateTime;

    // Used by the XML deserializer
    private VoidResponseData() {
        // The final fields need an assignment here, so an instance created by the deserializer
        // starts with every value null.
        prevRequestID = null;
        amount = null;
        processorResponseCode = null;
        processorResponseMessage = null;
        processorTransactionId = null;
        reasonCode = null;
        reconciliationId = null;
        requestDateTime = null;
    }

    /**
     * Element names on the parameters let Simple XML match parsed values to positions, and the
     * builder calls this same constructor in the same order.
     */
    private VoidResponseData(
            @Element(name = "prevRequestID") String prevRequestID,
            @Element(name = "amount") String amount,
            @Element(name = "processorResponseCode") String processorResponseCode,
            @Element(name = "processorResponseMessage") String processorResponseMessage,
            @Element(name = "processorTransactionId") String processorTransactionId,
            @Element(name = "reasonCode") Integer reasonCode,
            @Element(name = "reconciliationId") Integer reconciliationId,
            @Element(name = "requestDateTime") String requestDateTime) {
        this.prevRequestID = prevRequestID;
        this.amount = amount;
        this.processorResponseCode = processorResponseCode;
        this.processorResponseMessage = processorResponseMessage;
        this.processorTransactionId = processorTransactionId;
        this.reasonCode = reasonCode;
        this.reconciliationId = reconciliationId;
        this.requestDateTime = requestDateTime;
    }

    /**
     * Returns a fresh builder on each call, so builders are never shared between callers.
     */
    public static VoidResponseDataBuilder builder() {
        return new VoidResponseDataBuilder();
    }

    public String prevRequestID() {
        return prevRequestID;
    }

    public String amount() {
        return amount;
    }

    public String processorResponseCode() {
        return processorResponseCode;
    }

    public String processorResponseMessage() {
        return processorResponseMessage;
    }

    public String processorTransactionId() {
        return processorTransactionId;
    }

    public Integer reasonCode() {
        return reasonCode;
    }

    public Integer reconciliationId() {
        return reconciliationId;
    }

    public String requestDateTime() {
        return requestDateTime;
    }

    /**
     * Mutable staging area in which each field starts null. Setters overwrite without checks, so
     * the last call wins. build() copies the current values into a new immutable instance and
     * leaves the builder reusable.
     */
    public static class VoidResponseDataBuilder {
        private String prevRequestID;
        private String amount;
        private String processorResponseCode;
        private String processorResponseMessage;
        private String processorTransactionId;
        private Integer reasonCode;
        private Integer reconciliationId;
        private String requestDateTime;

        VoidResponseDataBuilder() {}

        public VoidResponseDataBuilder prevRequestID(String prevRequestID) {
            this.prevRequestID = prevRequestID;
            return this;
        }

        public VoidResponseDataBuilder amount(String amount) {
            this.amount = amount;
            return this;
        }

        public VoidResponseDataBuilder processorResponseCode(String processorResponseCode) {
            this.processorResponseCode = processorResponseCode;
            return this;
        }

        public VoidResponseDataBuilder processorResponseMessage(String processorResponseMessage) {
            this.processorResponseMessage = processorResponseMessage;
            return this;
        }

        public VoidResponseDataBuilder processorTransactionId(String processorTransactionId) {
            this.processorTransactionId = processorTransactionId;
            return this;
        }

        public VoidResponseDataBuilder reasonCode(Integer reasonCode) {
            this.reasonCode = reasonCode;
            return this;
        }

        public VoidResponseDataBuilder reconciliationId(Integer reconciliationId) {
            this.reconciliationId = reconciliationId;
            return this;
        }

        public VoidResponseDataBuilder requestDateTime(String requestDateTime) {
            this.requestDateTime = requestDateTime;
            return this;
        }

        public VoidResponseData build() {
            // Arguments are positional, and reasonCode and reconciliationId are adjacent Integers,
            // so swapping them would compile yet store each value in the other field.
            return new VoidResponseData(prevRequestID, amount, processorResponseCode, processorResponseMessage,
                    processorTransactionId, reasonCode, reconciliationId, requestDateTime);
        }

        @Override
        public String toString() {
            // Lists every staged field and shows unset ones as null, which helps when logging a
            // partly built reply.
            return "VoidResponseData.VoidResponseDataBuilder(prevRequestID=" + prevRequestID + ", amount=" + amount
                    + ", processorResponseCode=" + processorResponseCode + ", processorResponseMessage="
                    + processorResponseMessage + ", processorTransactionId=" + processorTransactionId + ", reasonCode="
                    + reasonCode + ", reconciliationId=" + reconciliationId + ", requestDateTime=" + requestDateTime
                    + ")";
        }
    }
}
