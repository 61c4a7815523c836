/*
 * An in-memory modifier option links back to its Mod; it defaults to qty 0 and autoAdd off.
 */
package me.torvilix.epos.data;

public class ModItem {
	public String name;	
	public long id;	
	public Long modID;	
	public Mod mod;
	public Long itemID;
	public int type=0;
	public boolean autoAdd = false;
	public int qty=0;
	public int textColor;
	public int color;
}
