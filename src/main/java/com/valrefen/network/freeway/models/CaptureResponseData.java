package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * Response data returned for a capture
 */
@Root(name = "ccCaptureReply", strict = false)
@Accessors(fluent = true)
@Getter
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@AllArgsConstructor
@NoArgsConstructor
//there are elements too that I don't care about
public final class CaptureResponseData {

    /**
     * Direct bill amount
     */
    @Element(name = "directBillAmount", required = false)
    BigDecimal directBillAmount;

    /**
     * Amount
     */
    @Element(name = "amount", required = false)
    String amount;

    /**
     * Processor's response code
     */
    @Element(name = "processorResponseCode", required = false)
    String processorResponseCode;

    /**
     * Processor's response message
     */
    @Element(name = "processorResponseMessage", required = false)
    String processorResponseMessage;

    /**
     * Transaction ID created by the processor
     */
    @Element(name = "processorTransactionID", required = false)
    String processorTransactionId;

    /**
     * Reason code
     */
    @Element(name = "reasonCode", required = false)
    Integer reasonCode;

    /**
     * Reconciliation ID
     */
    @Element(name = "reconciliationID", required = false)
    String reconciliationId;

    /**
     * Request date time
     */
    @Element(name = "requestDateTime", required = false)
    String requestDateTime;

    /**
     * Settlement date
     */
    @Element(name = "settlementDate", required = false)
    String settlementDate;

    /**
     * Conversion rate
     */
    @Element(name = "conversionRate", required = false)
    BigDecimal conversionRate;
}
