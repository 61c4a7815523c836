/*
 * Top of the pay list chain; Simple XML reads its required Body element first.
 */
package me.torvilix.epos.connect.guestline.response.paylist;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="soap:Envelope")
public class PayListResponseRoot {
    @Element(name="Body")
    public PayListResponseBody respbody;
}
