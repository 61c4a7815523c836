/*
 * Print job pairing an order with an isStore flag that getToPrint always sets from its argument.
 */
package me.torvilix.epos.hardware.printing;

import me.torvilix.epos.data.Order;

public class CustomTicket {
    public Order order;
    public boolean isStore = true;

    public static CustomTicket getToPrint(Order order, Boolean isStore){
        CustomTicket c = new CustomTicket();
        c.order = order;
        // Unboxing the Boolean argument throws NullPointerException if the caller passes null.
        c.isStore = isStore;
        return c;
    }


}
