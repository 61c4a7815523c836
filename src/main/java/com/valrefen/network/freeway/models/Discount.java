/*
 * A discount entry mapped to a discount element whose five values are all XML attributes. Lombok
 * adds both constructors, a builder and fluent getters. Each attribute is required by default, so
 * a discount missing any of them fails to parse. strict = false tolerates extra content.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "discount", strict = false)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Accessors(fluent = true)
public final class Discount {
    @Attribute(name = "discountKey")
    private String discountKey;

    @Attribute(name = "code")
    private String code;

    @Attribute(name = "qty")
    private String qty;

    @Attribute(name = "offset")
    private String offset;

    /**
     * Parsed as a BigDecimal, so the amount keeps its exact decimal digits.
     */
    @Attribute(name = "totalAmount")
    private BigDecimal totalAmount;
}
