/*
 * One level of the modifier-editing stack: the line being modified, a scratch Order that collects
 * its sub-items, and the next index to assign.
 */
package me.torvilix.epos.modifier;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;

public class ModState {
	public Orderitem oi; 
	
	public Order order = new Order();
	
	/**
	 * buildOI post-increments this value to give each new sub-item its own itemIndex, and the
	 * value is copied between stack levels.
	 */
	public long lastIndex=0;
}
