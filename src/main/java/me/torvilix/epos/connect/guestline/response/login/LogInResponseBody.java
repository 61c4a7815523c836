/*
 * Middle link of the login chain: the envelope Body holding the required LogInResponse.
 */
package me.torvilix.epos.connect.guestline.response.login;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="soap:Body")
public class LogInResponseBody {
    @Element(name="LogInResponse")
    public LogInResponse resp;
}
