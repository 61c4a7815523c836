/*
 * One purchase line of a Freeway request, written by Simple XML as an item element. Lombok adds
 * fluent getters such as quantity(), a builder and both constructors. Every element is optional,
 * so a null field is left out of the XML and a missing element reads back as null.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Freeway XML Request Message, one entry of the items list
 *     <item>
 *         <productName></productName>
 *         <productCode></productCode>
 *         <productDescription></productDescription>
 *         <taxIncludedFlag></taxIncludedFlag>
 *         <quantity></quantity>
 *         <unitOfMeasure></unitOfMeasure>
 *         <unitPrice></unitPrice>
 *         <discountAmount></discountAmount>
 *         <saleCode></saleCode>
 *         <totalAmount></totalAmount>
 *         <taxAmount></taxAmount>
 *     </item>
 */
@Root(name = "item", strict = false)
@Accessors(fluent = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class LineItem {
    @Element(name = "productName", required = false)
    private String productName;

    @Element(name = "productCode", required = false)
    private String productCode;

    @Element(name = "productDescription", required = false)
    private String productDescription;

    @Element(name = "taxIncludedFlag", required = false)
    private YesNoParam taxIncludedFlag;

    /**
     * The amounts and quantity are BigDecimal, so decimal values are kept exactly, with no float
     * rounding.
     */
    @Element(name = "quantity", required = false)
    private BigDecimal quantity;

    @Element(name = "unitOfMeasure", required = false)
    private String unitOfMeasure;

    @Element(name = "unitPrice", required = false)
    private BigDecimal unitPrice;

    @Element(name = "discountAmount", required = false)
    private BigDecimal discountAmount;

    @Element(name = "saleCode", required = false)
    private String saleCode;

    /**
     * Sent as given: nothing here checks it against quantity times unitPrice less discountAmount.
     */
    @Element(name = "totalAmount", required = false)
    private BigDecimal totalAmount;

    /**
     * Likewise taken as given, not derived from the other amounts.
     */
    @Element(name = "taxAmount", required = false)
    private BigDecimal taxAmount;
}
