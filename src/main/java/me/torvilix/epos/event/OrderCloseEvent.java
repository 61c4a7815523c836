package me.torvilix.epos.event;

import me.torvilix.epos.data.Order;

/**
 * Posted when an order has been closed and saved.
 */
public class OrderCloseEvent {
	private final Order order;

	/**
	 * This keeps a reference to the order, so later changes to it show through.
	 */
	public OrderCloseEvent(Order order) {
		this.order = order;
	}

	public Order getOrder() {
		return order;
	}
}
