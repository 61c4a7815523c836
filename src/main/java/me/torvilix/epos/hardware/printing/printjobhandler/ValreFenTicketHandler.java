/*
 * Prints a ValreFenTicket's order and data through the inherited printOrderB, passing false and
 * -1.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import me.torvilix.epos.hardware.printing.ValreFenTicket;

public class ValreFenTicketHandler extends ToPrintSTDHandler {
    @Override
    public void handle(Object o) {
        ValreFenTicket t = (ValreFenTicket)o;
        //Print ORDER
        printOrderB(t.order, false, t.datas, -1);
    }
}
