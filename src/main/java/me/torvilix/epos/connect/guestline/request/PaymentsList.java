/*
 * Wraps the ZReadPayment entries sent in PostZRead. Each entry is written as a child element under
 * the Payments list element.
 */
package me.torvilix.epos.connect.guestline.request;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="PaymentsList")
public class PaymentsList {
    @ElementList
    public ArrayList<ZReadPayment> Payments;

    public PaymentsList() {
        // The list starts empty rather than null, so callers can add payments straight away.
        Payments = new ArrayList<>();
    }
}
