/*
 * Maps the ccAuthReply XML element of an authorization reply onto an immutable value object
 * through Simple XML annotations. Lombok generates fluent getters named after each field, a
 * builder, equality over every field, and both constructors, so the parser can create an empty
 * instance while code can build a filled one. Most values stay as raw text, and only currency,
 * reason code and conversion rate get typed fields.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;
import java.util.Currency;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * With strict set to false, child elements that have no matching field are skipped instead of
 * failing the parse.
 */
@Root(name = "ccAuthReply", strict = false)
@Getter(onMethod = @__(@SuppressWarnings("WeakerAccess")))
@Accessors(fluent = true)
@Builder
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public final class AuthResponseData {

    // Every element is optional, so a missing element leaves its field null; callers must check
    // each getter's result for null.
    @Element(name = "accountBalance", required = false)
    private String accountBalance;

    // The element text is turned into a java.util.Currency by the library's transform, so it must
    // be a currency code that Currency recognises.
    @Element(name = "accountBalanceCurrency", required = false)
    private Currency accountBalanceCurrency;

    @Element(name = "authorizationCode", required = false)
    private String authorizationCode;

    @Element(name = "authorizedDateTime", required = false)
    private String authorizedDateTime;

    @Element(name = "avsCode", required = false)
    private String avsCode;

    @Element(name = "avsCodeRaw", required = false)
    private String avsCodeRaw;

    @Element(name = "cvCode", required = false)
    private String cvCode;

    @Element(name = "cvCodeRaw", required = false)
    private String cvCodeRaw;

    @Element(name = "authRequestId", required = false)
    private String authRequestId;

    // Amounts are kept as unparsed strings, so any number formatting is left to the caller.
    @Element(name = "partialAmount", required = false)
    private String partialAmount;

    @Element(name = "amount", required = false)
    private String amount;

    @Element(name = "processorResponseCode", required = false)
    private String processorResponseCode;

    @Element(name = "processorResponseMessage", required = false)
    private String processorResponseMessage;

    @Element(name = "processorTransactionID", required = false)
    private String processorTransactionId;

    // A boxed Integer, so an absent reason code reads as null rather than zero.
    @Element(name = "reasonCode", required = false)
    private Integer reasonCode;

    @Element(name = "reconciliationID", required = false)
    private String reconciliationId;

    @Element(name = "requestDateTime", required = false)
    private String requestDateTime;

    @Element(name = "conversionRate", required = false)
    private BigDecimal conversionRate;

    @Element(name = "chipData", required = false)
    private String chipData;

}
