/*
 * Print job carrying an order, a long mode and a split index, which default to 0 and -1. Its order
 * field hides ToPrint's, which getToPrint leaves null.
 */
package me.torvilix.epos.hardware.printing;

import me.torvilix.epos.data.Order;

public class NCSTicket extends ToPrint {
    public Order order;
    public long mode = 0;
    public int split = -1;
    public static int MODE_INVOICE = 2;
    public static int MODE_MERCHANT = 3;
    public static int MODE_CUSTOMER = 4;

    public static NCSTicket getToPrint(Order order, long mode, int split){
        NCSTicket ncsTicket = new NCSTicket();
        ncsTicket.order = order;
        ncsTicket.mode = mode;
        ncsTicket.split = split;
        return ncsTicket;
    }


}
