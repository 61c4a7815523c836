/*
 * Wraps the ZReadSale entries sent in PostZRead. Each entry is written as a child element of the
 * Sales list.
 */
package me.torvilix.epos.connect.guestline.request;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "SalesList")
public class SalesList {
    @ElementList
    public ArrayList<ZReadSale> Sales;

    public SalesList() {
        // The list starts empty, so sales can be appended without a null check.
        Sales = new ArrayList<>();
    }
}
