/*
 * Holds the required result element of the Z read post reply, which carries the exception fields.
 */
package me.torvilix.epos.connect.guestline.response.posttoroom;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="pmsped_PostZReadResponse")
public class PostToZReadResponse {
    @Element(name="pmsped_PostZReadResult")
    public PostToZReadResult result;
}
