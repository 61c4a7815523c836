/*
 * An in-memory modifier group holds its ModItem options; type and max start at 0.
 */
package me.torvilix.epos.data;

import java.util.ArrayList;
import java.util.List;

public class Mod {
	public String name;
	public long id;
	public int type=0;
	public int max=0;
	public List<ModItem> modItems = new ArrayList<ModItem>();
	public int textColor;
	public int color;
}
