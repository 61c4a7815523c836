/*
 * An in-memory set of Mod groups carries an autoShow flag that defaults to false.
 */
package me.torvilix.epos.data;

import java.util.ArrayList;
import java.util.List;

public class ModGroup {
	public long id;
	public boolean autoShow = false;
	public List<Mod> modItems = new ArrayList<Mod>();
}
