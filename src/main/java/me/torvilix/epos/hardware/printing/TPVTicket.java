/*
 * Wraps a SaleResponse as a print job, which PrintJobManager routes to PrintCreditCardTPVHandler.
 */
package me.torvilix.epos.hardware.printing;

import me.torvilix.epos.hardware.igtpv.data.SaleResponse;

public class TPVTicket {
    public SaleResponse sr = null;

    public static TPVTicket getToPrint(SaleResponse sr){
        TPVTicket p = new TPVTicket();
        p.sr = sr;
        return p;
    }
}
