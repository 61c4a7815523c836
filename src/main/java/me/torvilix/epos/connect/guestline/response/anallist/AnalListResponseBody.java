/*
 * SOAP body layer of the analysis-list reply. It requires the response element and ignores any
 * other content.
 */
package me.torvilix.epos.connect.guestline.response.anallist;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "soap:Body", strict = false)
public class AnalListResponseBody {
    @Element(name = "pmscfg_AnalListResponse")
    public AnalListResponse resp;
}
