/*
 * Middle layer of the analysis-list response. The result element is required. The code list is
 * optional, so itemlist stays null when the reply carries no AnalysisCodeList.
 */
package me.torvilix.epos.connect.guestline.response.anallist;

import me.torvilix.epos.connect.guestline.response.login.AnalListResult;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "pmscfg_AnalListResponse", strict = false)
public class AnalListResponse {
    @Element(name = "pmscfg_AnalListResult")
    public AnalListResult result;
    @Element(name = "AnalysisCodeList", required = false)
    public AnalItemList itemlist;
}
