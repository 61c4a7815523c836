/*
 * Exception code and description for the pay type list reply. Both are required elements when
 * read.
 */
package me.torvilix.epos.connect.guestline.response.paylist;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="pmscfg_AnalListResult")
public class PayListResult {

    @Element(name="ExceptionCode")
    public String code;

    @Element(name="ExceptionDescription")
    public String description;
}
