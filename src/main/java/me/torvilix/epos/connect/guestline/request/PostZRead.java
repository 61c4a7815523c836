/*
 * Request that posts a Z-read: the sales and payments totals, wrapped in the class's namespace.
 * SessionID defaults to empty. Both lists stay null until the caller assigns them.
 */
package me.torvilix.epos.connect.guestline.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference="http://tempuri.org/RLXSOAP19/RLXSOAP19")
@Root(name= "pmsped_PostZRead")
public class PostZRead {
    @Element
    public String SessionID = "";
    @Element
    public SalesList SalesList;
    @Element
    public PaymentsList PaymentsList;
}
