/*
 * Wraps an order as a print job that PrintJobManager sends to WWLTicketHandler.
 */
package me.torvilix.epos.hardware.printing;

import me.torvilix.epos.data.Order;

public class ToTicket {
    public Order order;

    public static ToTicket getToPrint(Order order){
        ToTicket to = new ToTicket();
        to.order = order;
        return to;
    }


}
