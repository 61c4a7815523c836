/*
 * Holds the same food-item defaults as FinancialTransaction. Each field is written as an element
 * named after the field.
 */
package me.torvilix.epos.connect.guestline.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Header {
    @Element
    public String AnalysisCode = "FOOD";
    @Element
    public String Description = "FOOD Items";
    @Element
    public String Quantity = "1";

    public Header() {
    }
}
