/*
 * Maps the ExceptionCode and ExceptionDescription pair. Because strict is false, Simple XML skips
 * any other child elements.
 */
package me.torvilix.epos.connect.guestline.response.login;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="pmscfg_AnalListResult", strict=false)
public class AnalListResult {

    @Element(name="ExceptionCode")
    public String code;

    @Element(name="ExceptionDescription")
    public String description;

}
