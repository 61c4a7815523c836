/*
 * Holds the bill-to customer id and company of a Freeway request, written by Simple XML under
 * billTo, with Lombok's fluent getters and builder.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Freeway XML Request Message
 *     <billTo>
 *         <customerID></customerID>
 *         <company></company>
 *     </billTo>
 */
@Root(name = "billTo", strict = false)
@Accessors(fluent = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class BillToData {
    /**
     * Optional, so a null value is left out of the XML.
     */
    @Element(name = "customerID", required = false)
    private String customerID;

    @Element(name = "company", required = false)
    private String company;
}
