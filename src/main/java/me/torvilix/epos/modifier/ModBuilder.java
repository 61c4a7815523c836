/*
 * Builds and caches modifier groups for menu items from the screen and button tables. getModGroup
 * checks a per-item map, then a per-department map. On a department's first use it builds the
 * group from the department's linked screen: each button there becomes a Mod, and qualifying
 * buttons on the screen that button links to become that Mod's items. Buttons are sorted by row
 * and then column, so groups keep their on-screen order. getAutoAdd flattens a group to the items
 * flagged for automatic addition.
 */
package me.torvilix.epos.modifier;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.Mod;
import me.torvilix.epos.data.ModGroup;
import me.torvilix.epos.data.ModItem;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.db.DAO;

public class ModBuilder {
	private static ModBuilder instance;
	/**
	 * Department id to built group, so each department's screens are read once and then reused for
	 * every item in that department.
	 */
	private HashMap<Long, ModGroup> dptModsMap = new HashMap<>();
	private HashMap<Long, ModGroup> pluModsMap = new HashMap<>();
	private HashMap<Long, List<ModItem>> autoAddMaps = new HashMap<>();
	private Comparator cp = new YComparator();
	private List<Orderitem> ois = new ArrayList<Orderitem>();


	
	public static ModBuilder getInstance(){
		if(instance==null)
			instance = new ModBuilder();
		return instance;
	}
	/**
	 * The item is looked up before any cache check, and its department is the fallback key. A
	 * department's group is cached even when it is empty, so a department with no screen link is
	 * not checked again.
	 */
	public ModGroup getModGroup(Long item_id){
		PLU p = DataSource.getItem(item_id);
		ModGroup mg = null;
		
		if(pluModsMap.containsKey(item_id))
			return pluModsMap.get(item_id);
		if(dptModsMap.containsKey(p.department)){
			mg = dptModsMap.get(p.department);
		}
		else{
			mg = getDeptsModMap(DataSource.getDepartment(p.department));
			dptModsMap.put(p.department, mg);
		}
		return mg;
	}

	/**
	 * Walks every Mod and every item in on-screen order and keeps those with autoAdd set. A null
	 * group gives an empty list, never null.
	 */
	public List<ModItem> getAutoAdd(Long itemID){


		ModGroup mg = getModGroup(itemID);
		List<ModItem> items = new ArrayList<ModItem>();
		if(mg==null)
			return items;
		List<Mod> mods = mg.modItems;
		for(int i=0;i<mods.size();i++){
			List<ModItem> list = mods.get(i).modItems;
			for(int j=0;j<list.size();j++){
				ModItem item = list.get(j);
				if(item.autoAdd)
					items.add(item);

			}
		}


		return items;
	}
	
	/**
	 * Makes a two-level walk over screens. Any exception is logged and the partly filled group is
	 * returned, so Mods and items added before the failure stay cached. When screenLink is not
	 * above zero, no screen is read and the group has no Mods.
	 */
	private ModGroup getDeptsModMap(Department d){
		Log.e("MOD", "check mods for " + d.id + " " + d.departmentDesc + " screenlink " + d.screenLink);
		ModGroup mg = new ModGroup();
		long start = System.currentTimeMillis();
		try{
			if(d.screenLink>0){
				Screen s = DataSource.getScreen(d.screenLink);
				// checkMods reads autoShow to choose between showing the modifier screen and
				// adding the flagged items silently.
				mg.autoShow = s.template;
				List<Button> bsMain = DAO.getInstance().getDao(Button.class).queryForEq("recordID", s.recordID);
				Log.e("MOD", "main size " + bsMain.size());
				Collections.sort(bsMain, cp);
				for(int i=0;i<bsMain.size();i++){
					Button bBig = bsMain.get(i);
					Mod mod = new Mod();
					mod.id = bBig.id;
					mod.name = bBig.caption;
					mod.color = bBig.buttonColor;
					mod.textColor = bBig.fontColor;
					// Every Mod in the group gets the same max, taken from the top screen's
					// exitAfter.
					mod.max = s.exitAfter;
					Screen sBig = DataSource.getScreen(bBig.screenLink);
					Log.e("MOD", "button  link " + bBig.screenLink);
					mg.modItems.add(mod);
					List<Button> bs = DAO.getInstance().getDao(Button.class).queryForEq("recordID", sBig.recordID);
					Collections.sort(bs, cp);
					for(int j=0;j<bs.size();j++){
						Button b = bs.get(j);
						Log.e("MOD", "item link " + b.itemLink + " type " + b.buttonType);
	
						// Only buttons of type 3 whose itemLink is above 10 become items, and
						// other buttons on the sub-screen are skipped.
						if(b.itemLink > 10 && b.buttonType==3){
							ModItem item = new ModItem();
							item.id = b.id;
							item.mod = mod;
							item.modID = mod.id;
							item.color = b.buttonColor;
							// The item's text colour and name come from the parent button bBig.
							// Only its colour and item link come from its own button.
							item.textColor = bBig.fontColor;
							item.itemID = new Long(b.itemLink);
							// round equal to 1 marks the item for automatic addition.
							item.autoAdd = b.round==1?true:false;
							item.type = 0;
							item.name = bBig.caption;
							mod.modItems.add(item);
						}
					}
				}
			}
		}catch(Exception e){
			Log.e("MOD", "get mod error " + e.getMessage());
		}
		Log.e("MOD", "mods size " + mg.modItems.size());
		return mg;
	}
	
	/**
	 * Sorts in ascending order by tlRow and then by tlCol. For example, (row 1, col 3) sorts
	 * before (row 2, col 0), and (row 1, col 1) sorts before (row 1, col 3).
	 */
	class YComparator implements Comparator<Button>{

		@Override
		public int compare(Button o1, Button o2) {
			if(o1.tlRow==o2.tlRow)
				return o1.tlCol - o2.tlCol;
			return o1.tlRow - o2.tlRow;
		}
		
	}
	
}
