/*
 * Plain holder pairing an id with a type name, with no persistence annotations.
 */
package me.torvilix.epos.data;

public class OrderType {
	public Long id;
	public String orderTypeName;
}
