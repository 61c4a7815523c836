/*
 * Request model written as a dccService element that asks for a DCC rate for a card BIN and a
 * transaction amount. The run attribute is a final field fixed at true, so every request carries
 * run="true". Neither constructor assigns it, so a value read from XML is discarded. Lombok adds a
 * builder and fluent getters for bin and amount.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "dccService", strict = false)
@Builder
@Accessors(fluent = true)
public final class DccRateRequestData implements IServiceRequest {
    /**
     * Compile-time constant. It is serialized as an attribute but can never be anything other than
     * true.
     */
    @Attribute(name = "run", required = false)
    private final boolean run = true;

    /**
     * Issuing bank identification number (BIN) of the card.
     */
    @Getter
    @Element(name = "bin")
    String bin;

    /**
     * Total transaction amount.
     */
    @Getter
    @Element(name = "amount")
    BigDecimal amount;

    /**
     * bin and amount are required elements, so parsing XML that lacks either one fails instead of
     * yielding nulls.
     */
    public DccRateRequestData(@Element(name = "bin") String bin,
                              @Element(name = "amount") BigDecimal amount) {
        this.bin = bin;
        this.amount = amount;
    }

    // Used when deserializing; the run attribute is always true.
    public DccRateRequestData(@Attribute(name = "run", required = false) boolean run,
                              @Element(name = "bin") String bin,
                              @Element(name = "amount") BigDecimal amount) {
        this.bin = bin;
        this.amount = amount;
    }

    /**
     * Returns true whatever the field values are.
     */
    @Override
    public boolean shouldRun() {
        return true;
    }
}
