/*
 * Order-only print job; its own order field hides the inherited ToPrint one, which getToPrint
 * leaves null.
 */
package me.torvilix.epos.hardware.printing;

import me.torvilix.epos.data.Order;

public class CloverTicket extends ToPrint {
    public Order order;

    public static CloverTicket getToPrint(Order order){
        CloverTicket c = new CloverTicket();
        c.order = order;
        return c;
    }


}
