package me.torvilix.epos.ui.event;

import me.torvilix.epos.data.Order;

/**
 * Posted with the closed order that was recalled.
 */
public class ClosedOrderRecalled {
	public Order order;

	/**
	 * Keeps the same Order object, not a copy.
	 */
	public ClosedOrderRecalled(Order order) {
		this.order = order;
	}
}
