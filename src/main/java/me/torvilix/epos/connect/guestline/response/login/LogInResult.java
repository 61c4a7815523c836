/*
 * Exception code and description of a login. Both elements are required, so the read fails if
 * either is missing.
 */
package me.torvilix.epos.connect.guestline.response.login;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="LogInResult")
public class LogInResult {
    @Element(name="ExceptionCode")
    public String code;

    @Element(name="ExceptionDescription")
    public String description;

}
