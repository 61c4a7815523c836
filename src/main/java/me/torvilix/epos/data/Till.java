/*
 * Public-field holder linking a till's id to its parent Store.
 */
package me.torvilix.epos.data;

public class Till {
	public String id;
	public Store parent;
}
