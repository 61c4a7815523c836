/*
 * Wraps one Order, which is readable through the public field or the getter.
 */
package me.torvilix.epos.hardware.ingenico.event;

import me.torvilix.epos.data.Order;

public class OrderFinishSaleEvent {
    public Order order;

    public OrderFinishSaleEvent(Order order){
        this.order = order;
    }

    public Order getOrder(){
        return this.order;
    }
}
