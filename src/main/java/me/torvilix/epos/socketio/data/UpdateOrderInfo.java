/*
 * Serializable bundle of an order, the employee acting on it, and a close flag.
 */
package me.torvilix.epos.socketio.data;

import java.io.Serializable;

import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Order;

public class UpdateOrderInfo implements Serializable {
    public boolean close;
    public Employee employee;
    public Order order;
}
