/*
 * Envelope Body link for the Z read post reply; its response child is required.
 */
package me.torvilix.epos.connect.guestline.response.posttoroom;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="soap:Body")
public class PostToZReadResponseBody {
    @Element(name="pmsped_PostZReadResponse")
    public PostToZReadResponse resp;
}
