/*
 * One pay type entry. Every element is optional, so a missing one leaves its field null.
 */
package me.torvilix.epos.connect.guestline.response.paylist;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="cpmscfg_PayTypeList_PayTypeItem")
public class PayTypeItem {

    @Element(required = false)
    public String Description;

    @Element(required = false)
    public String CreditCardType;

    @Element(required = false)
    public String LedgerCode;

    @Element(required = false)
    public String PayCode;

    @Override
    public String toString() {
        // Builds four labelled lines with no trailing newline. A null field prints as null, for
        // example Code:null.
        String s = "";
        s += "Code:"+PayCode+"\n";
        s += "Desc:"+Description+"\n";
        s += "Ledger:"+LedgerCode+"\n";
        s += "Type: "+CreditCardType+"";
        return s;
    }

}
