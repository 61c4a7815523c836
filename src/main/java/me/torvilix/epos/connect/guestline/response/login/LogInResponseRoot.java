/*
 * Top of the login chain, read from the envelope; its Body element must be present.
 */
package me.torvilix.epos.connect.guestline.response.login;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="soap:Envelope")
public class LogInResponseRoot {
    @Element(name="Body")
    public LogInResponseBody respbody;
}
