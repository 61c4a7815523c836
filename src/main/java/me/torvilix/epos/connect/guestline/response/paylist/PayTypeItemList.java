/*
 * Wraps the PayCodes list element, whose children Simple XML reads as PayTypeItem objects.
 */
package me.torvilix.epos.connect.guestline.response.paylist;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class PayTypeItemList {
    @ElementList(type=PayTypeItem.class)
    public List<PayTypeItem> PayCodes;
}
