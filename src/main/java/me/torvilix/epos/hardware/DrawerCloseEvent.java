/*
 * Event carrying the job value that DrawerManager posts on EventBus once the cash drawer reads
 * closed.
 */
package me.torvilix.epos.hardware;

public class DrawerCloseEvent {
	
	Long orderID;
	
	public DrawerCloseEvent(Long orderID) {
		this.orderID = orderID;
	}
	public Long getOrderID() {
		return orderID;
	}	

}
