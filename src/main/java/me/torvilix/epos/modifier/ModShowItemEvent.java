/*
 * Event object that carries a list of modifier items in the package-visible field mods.
 */
package me.torvilix.epos.modifier;

import java.util.List;

import me.torvilix.epos.data.ModItem;

public class ModShowItemEvent {
	List<ModItem> mods;
	public ModShowItemEvent(List<ModItem> mods){
		this.mods = mods;
	}
}
