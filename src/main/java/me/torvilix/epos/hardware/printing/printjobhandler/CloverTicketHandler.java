/*
 * Prints an order on a Clover device: the order is rendered to HTML with its id and logged. The
 * HTML is passed to the Clover native card service's printHtml, which is first initialised with
 * null when CreditcardManager has no current card service.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.util.Log;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.hardware.CloverPrint;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.clover.CreditCardService4CloverNative;
import me.torvilix.epos.hardware.printing.CloverTicket;

public class CloverTicketHandler extends ToPrintSTDHandler {

    @Override
    public void handle(Object ticket) {
        Order o = ((CloverTicket) ticket).order;
        String html = CloverPrint.getInstance().getHtmlPrint(o, ""+o.id);
        Log.e("CLOVER",  "html is "+html);
        if(CreditcardManager.getCM().currentCS== null){
            CreditCardService4CloverNative.getInstance().init(null);
        }
        CreditCardService4CloverNative.getInstance().printHtml(html);
    }
}
