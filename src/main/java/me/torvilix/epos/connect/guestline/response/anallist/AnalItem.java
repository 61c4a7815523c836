/*
 * Reads one analysis-code entry from the analysis-list response. Because strict is false, unknown
 * child elements are skipped. Description may be absent, but a missing AnalCode, GroupCode,
 * TaxRule or Usage element makes the read fail.
 */
package me.torvilix.epos.connect.guestline.response.anallist;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "cpmscfg_AnalList_AnalItem",strict = false)
public class AnalItem {
    @Element(name="AnalCode")
    public String AnalCode;

    @Element(name="Description",required=false)
    public String Description;

    @Element(name="GroupCode")
    public String GroupCode;

    @Element(name="TaxRule")
    public String TaxRule;

    @Element(name="Usage")
    public String Usage;

    /**
     * Builds a five-line label, one field per line. A value that was absent prints as null.
     */
    @Override
    public String toString() {
        return "code: "+AnalCode +"\n"
                +"Desc:"+Description+"\n"
                +"Group: "+ GroupCode+"\n"
                +"Usage: "+Usage+"\n"
                +"Tax: "+TaxRule;
    }
}
