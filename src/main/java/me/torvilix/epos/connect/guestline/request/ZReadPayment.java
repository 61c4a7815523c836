/*
 * One payment total for a Z-read, keyed by pay-type code. The amount is kept as text and defaults
 * to "0.0".
 */
package me.torvilix.epos.connect.guestline.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ZReadPayment")
public class ZReadPayment {
    @Element
    public String PayTypeCode = "";
    @Element
    public String Amount = "0.0";
}
