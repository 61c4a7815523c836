/*
 * Collects the AnalItem entries from the analysis-code list. Unknown elements are ignored because
 * strict is false.
 */
package me.torvilix.epos.connect.guestline.response.anallist;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AnalItemList {
    @ElementList(type = AnalItem.class)
    public List<AnalItem> AnalCodes;

}
