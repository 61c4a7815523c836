/*
 * One sales total for a Z-read, keyed by analysis code and description. The amount is text and
 * defaults to "0.0".
 */
package me.torvilix.epos.connect.guestline.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ZReadSale")
public class ZReadSale {
    @Element
    public String AnalysisCode = "";
    @Element
    public String Description = "";
    @Element
    public String Amount = "0.0";
}
