/*
 * Top of the post-to-room chain, read in the order envelope, Body, response, result.
 */
package me.torvilix.epos.connect.guestline.response.posttoroom;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="soap:Envelope")
public class PostToRoomResponseRoot {
    @Element(name="Body")
    public PostToRoomResponseBody respbody;
}
