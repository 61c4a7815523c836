/*
 * Middle of the post-to-room chain, holding the required result with its exception code and
 * description.
 */
package me.torvilix.epos.connect.guestline.response.posttoroom;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="pmschg_PostToRoomResponse")
public class PostToRoomResponse {
    @Element(name="pmschg_PostToRoomResult")
    public PostToRoomResult result;
}
