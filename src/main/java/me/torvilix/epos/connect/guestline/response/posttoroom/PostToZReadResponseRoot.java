/*
 * Entry point for reading a Z read post reply, in the order envelope, Body, response, result.
 */
package me.torvilix.epos.connect.guestline.response.posttoroom;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="soap:Envelope")
public class PostToZReadResponseRoot {
    @Element(name="Body")
    public PostToZReadResponseBody respbody;
}
