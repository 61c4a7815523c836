/*
 * Envelope Body link that holds the required pay type list response element.
 */
package me.torvilix.epos.connect.guestline.response.paylist;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="soap:Body")
public class PayListResponseBody {
    @Element(name="pmscfg_PayTypeListResponse")
    public PayListResponse resp;
}
