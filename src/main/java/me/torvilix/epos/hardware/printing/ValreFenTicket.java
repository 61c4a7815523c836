package me.torvilix.epos.hardware.printing;

import java.util.List;

import me.torvilix.epos.data.Order;

/**
 * Job object routed by class to ValreFenTicketHandler, carrying the order plus text lines.
 */
public class ValreFenTicket {
    public Order order;
    public List<String> datas;

    public static ValreFenTicket getToPrint(Order order, List<String> datas){
        ValreFenTicket to = new ValreFenTicket();
        to.order = order;
        to.datas = datas;
        return to;
    }

}
