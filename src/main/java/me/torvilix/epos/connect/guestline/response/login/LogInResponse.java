/*
 * Third level of the login envelope chain. SessionID may be absent and then stays null, while
 * LogInResult must be present.
 */
package me.torvilix.epos.connect.guestline.response.login;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="LogInResponse")
public class LogInResponse {
    @Element(name="SessionID", required = false)
    public String sessionID;

    @Element(name="LogInResult")
    public LogInResult result;
}
