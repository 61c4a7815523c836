/*
 * Envelope Body link whose required child is the post-to-room response element.
 */
package me.torvilix.epos.connect.guestline.response.posttoroom;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="soap:Body")
public class PostToRoomResponseBody {
    @Element(name="pmschg_PostToRoomResponse")
    public PostToRoomResponse resp;
}
