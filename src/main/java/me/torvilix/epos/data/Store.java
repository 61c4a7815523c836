package me.torvilix.epos.data;

/**
 * The store that a Till belongs to.
 */
public class Store {
	/**
	 * Both fields stay null until set, because nothing here fills them.
	 */
	public String id;
	public String name;
}
