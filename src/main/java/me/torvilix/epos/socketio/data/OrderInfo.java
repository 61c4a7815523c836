/*
 * Holds an order ID with either a status or a terminal ID; each two-argument constructor fills one
 * of them, leaves the other null, and the setters can fill both later.
 */
package me.torvilix.epos.socketio.data;

public class OrderInfo {
    public Long orderID;
    public OrderStatus status;
    public Long termID;

    public OrderInfo(){}

    public OrderInfo(Long orderID, OrderStatus status) {
        this.orderID = orderID;
        this.status = status;
    }

    public OrderInfo(Long orderID, Long termID) {
        this.orderID = orderID;
        this.termID = termID;
    }

    public Long getOrderID() {
        return orderID;
    }

    public void setOrderID(Long orderID) {
        this.orderID = orderID;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public Long getTermID() {
        return termID;
    }

    public void setTermID(Long termID) {
        this.termID = termID;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }
}
