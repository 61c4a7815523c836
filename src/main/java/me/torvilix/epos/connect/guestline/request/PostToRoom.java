/*
 * Request body that posts a list of FinancialTransaction lines to the folio in FolioID, under the
 * namespace declared on the class. SessionID and PostingMethod have defaults. FolioID,
 * PostingParameter and Transactions start as null and are set by the caller before the request is
 * serialised.
 */
package me.torvilix.epos.connect.guestline.request;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://tempuri.org/RLXSOAP19/RLXSOAP19")
@Root(name="pmschg_PostToRoom")
public class PostToRoom {

    @Element
    public String FolioID;

    @Element
    public String SessionID = "";
    @Element
    public String PostingMethod = "PostingMethod_RoomID";
    @ElementList
    public ArrayList<FinancialTransaction> Transactions;

    @Element
    public String PostingParameter;

}
