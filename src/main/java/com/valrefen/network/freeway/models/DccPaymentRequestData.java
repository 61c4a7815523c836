/*
 * Immutable model of a dcc XML element, read and written with Simple XML, that carries the DCC
 * choice and amounts for a payment request. Every child element is optional, and strict = false
 * lets parsing skip unknown content. Lombok supplies a builder and fluent getters such as
 * enabled(). Both the builder and Simple XML fill the final fields through the one annotated
 * constructor.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "dcc", strict = false)
@Getter
@Accessors(fluent = true)
@Builder
public final class DccPaymentRequestData {
    @Element(required = false)
    final YesNoParam enabled;

    @Element(required = false)
    final BigDecimal exchangeRate;

    @Element(required = false)
    final BigDecimal foreignAmount;

    @Element(required = false)
    final String foreignCurrency;

    @Element(required = false)
    final String hostData;

    DccPaymentRequestData(@Element(name = "enabled") YesNoParam enabled,
            @Element(name = "exchangeRate") BigDecimal exchangeRate,
            @Element(name = "foreignAmount") BigDecimal foreignAmount,
            @Element(name = "foreignCurrency") String foreignCurrency,
            @Element(name = "hostData") String hostData) {
        this.enabled = enabled;
        this.exchangeRate = exchangeRate;
        this.foreignAmount = foreignAmount;
        this.foreignCurrency = foreignCurrency;
        this.hostData = hostData;
    }
}
