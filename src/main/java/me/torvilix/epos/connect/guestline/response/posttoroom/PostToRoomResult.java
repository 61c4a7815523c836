/*
 * Exception code and description of a post-to-room reply. A missing element makes the Simple XML
 * read fail.
 */
package me.torvilix.epos.connect.guestline.response.posttoroom;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="pmschg_PostToRoomResult")
public class PostToRoomResult {
    @Element(name="ExceptionCode")
    public String code;

    @Element(name="ExceptionDescription")
    public String description;
}
