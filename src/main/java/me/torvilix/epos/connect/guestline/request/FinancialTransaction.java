/*
 * Describes one room-charge line for PostToRoom. When serialised with Simple XML, each field
 * becomes a child element with the same name, and the defaults describe a single food item.
 * GrossTotal and ShiftNo have no default, so the caller fills them in.
 */
package me.torvilix.epos.connect.guestline.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="FinancialTransaction")
public class FinancialTransaction {
    @Element
    public String AnalysisCode = "FOOD";
    @Element
    public String Description = "FOOD Items";
    @Element
    public String Quantity = "1";
    @Element
    public String GrossTotal;
    @Element
    public String ShiftNo;
}
