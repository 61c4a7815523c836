/*
 * Top layer of the analysis-list reply. It reads the Body element into the body class and skips
 * any other envelope content.
 */
package me.torvilix.epos.connect.guestline.response.anallist;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "soap:Envelope", strict = false)
public class AnalListResponseRoot {

    @Element(name = "Body")
    public AnalListResponseBody respbody;
}
