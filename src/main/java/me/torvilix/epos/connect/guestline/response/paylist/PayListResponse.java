/*
 * Carries the pay type list reply. It holds a required status result with exception fields and the
 * required PayTypeList with the items.
 */
package me.torvilix.epos.connect.guestline.response.paylist;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="pmscfg_PayTypeListResponse")
public class PayListResponse {

    @Element(name="pmscfg_PayTypeListResult")
    public PayListResult result;

    @Element(name="PayTypeList")
    public PayTypeItemList itemlist;

}
