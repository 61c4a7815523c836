/*
 * Loads promotions and applies them to the current order. The lazily created singleton reads the
 * promotion settings and, when promotions are enabled, registers handlers keyed by getType and
 * builds the promotion list from every Modifier record. checkPromotion first clears promotion
 * state from the order, then passes each promotion in ascending sort order to the handler for its
 * type and refreshes the order display.
 */
package me.torvilix.epos.promotion;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Modifier;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.utils.BitUtils;
import me.torvilix.epos.utils.SettingsUtils;

public class PromotionManager {

	private static PromotionManager me; 
		
	private int type = 1;
	
	private PromotionHandler ph = null;
	
	public boolean HAVE_PROMOTION = false;
	public boolean AUTO_PROMOTION = false;
	public boolean AUTO_PRINT_PROMOTION = false;
	public boolean PRINT_PROMOTION_RETAIL = false;
	
	private  List<Promotion> promotions = new ArrayList<Promotion>();
	
	private HashMap<Integer, PromotionHandler> handlerHashMap = new HashMap<Integer, PromotionHandler>();
	
	/**
	 * Any exception here is only printed, leaving the flags read so far and possibly no handlers
	 * or promotions.
	 */
	public PromotionManager(){
		try {
			HAVE_PROMOTION = SettingsUtils.getValue("HAVEP",false);
			AUTO_PROMOTION = SettingsUtils.getValue("PAUTO",true);
			this.AUTO_PRINT_PROMOTION = SettingsUtils.getValue("PPRINTAUTO",false);
			this.PRINT_PROMOTION_RETAIL = SettingsUtils.getValue("PRETAIL",true);
			// Handlers and promotions are loaded only here, so setting HAVE_PROMOTION to true
			// later leaves them empty and checkPromotion then applies nothing.
			if(HAVE_PROMOTION){
				registerHandler();
				parseMods();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A handler whose type is already registered replaces the earlier one.
	 */
	private void registerHandler(){
		PromotionHandler multi = new MultiItemPromotion();
		handlerHashMap.put(multi.getType(), multi);
		PromotionHandler disc = new DiscitemPromotion();
		handlerHashMap.put(disc.getType(), disc);
		PromotionHandler gd = new GroupDiscPromotion();
		handlerHashMap.put(gd.getType(), gd);
	}
	
	private void parseMods(){
	//group the mods of one plu into one Promotion
		try {
			HashMap<Long, Promotion> pMap = new HashMap<Long, Promotion>();
			List<Modifier> mods = DAO.getInstance().getDao(Modifier.class).queryForAll();
			Log.e("PPP", "all mods size "+mods.size());
			for(int i=0;i<mods.size();i++){
				Modifier m = mods.get(i);
				PLU plu = DataSource.getItem(m.recordID);
				// A modifier whose recordID has no item is skipped.
				if(plu==null){
					continue;
				}
				Log.e("PPSET", "itemid "+plu.id+" "+plu.itemDesc+" type "+plu.promoType+" is mod item "+m.MenuItem); 
				// Only items with a non-zero promoType form promotions. The first modifier for a
				// recordID creates the header, taking type and sort from the item; each later one
				// only adds a detail, so three modifiers for item 7 give one promotion with three
				// details.
				if(plu.promoType!=0){
				Promotion tmp = new Promotion();
				Promotion md = new Promotion();
				md.departmentID = m.ItemDepartmentLink;
				md.qty = m.Quantity;
				md.itemID = m.recordID;
				md.isMenuitem = m.MenuItem;
				md.sort = m.ModifierIndex;
				tmp.itemID = m.recordID;
				if(pMap.containsKey(m.recordID)){
					Promotion founded = pMap.get(m.recordID);
					founded.details.add(md);
				}else{
					pMap.put(m.recordID, tmp);
					tmp.details.add(md);
					Log.e("PPP", "need qty is "+md.qty);
					tmp.sort = plu.promoPriority;
					tmp.type = plu.promoType;
					promotions.add(tmp);
				}
				}
			}
			// Lower promoPriority values come first and are applied first.
			Collections.sort(promotions);
			Log.e("PPP", "promotions total : "+promotions.size());
			for(int i=0;i<promotions.size();i++){
				Promotion mp = promotions.get(i);
				Log.e("PPP", "MP "+i+" "+mp.details.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static PromotionManager getInstance(){
		if(me==null){
			me = new PromotionManager();
		}
		return me;
	}
	
	//removes promotion main lines and restores the items set by a promotion
	private void resetPromotion(){
		// Works on a copy and removes main lines only after the scan, so the order list is not
		// changed while iterating.
		List<Orderitem> fetchOld = new ArrayList<Orderitem>();		
		fetchOld.addAll(ePOSApplication.getCurrentOrder().orderitems);
		List<Orderitem> toremove = new ArrayList<Orderitem>();		
		for(int i=0;i<fetchOld.size();i++){
			Orderitem oi = fetchOld.get(i);
			if(oi.checkStatus(Orderitem.PROMOTION_MAIN))
				toremove.add(oi);
		}		
		for(int i=0;i<fetchOld.size();i++){
			Orderitem oi = fetchOld.get(i);
			if(oi.checkStatus(Orderitem.PROMOTION_CHECKED)){
				oi.setStatus(Orderitem.PROMOTION_CHECKED, false);
			}
			if(oi.checkStatus(Orderitem.PROMOTION_SET)){
				PLU plu = DataSource.getItem(oi.itemID);
				oi.status = BitUtils.setBit(oi.status, Orderitem.PROMOTION_SET, false);
				oi.modifierLevel =0L;
				oi.parent_index = 0L;
				// Flagged lines leave their parent and get a fresh index from getLastIndex,
				// undoing the renumbering done in the handlers' postProcess.
				oi.itemIndex = oi.getLastIndex();
				// Restoring the item description drops the price suffix the handlers append to
				// names.
				oi.name = plu.itemDesc;
				oi.discAmount = 0.0;
				oi.discID = 0L;
				oi.discName = "";
				oi.discValue = 0.0;
				try {
					oi.price = PriceLevelManager.getInstance().getPrice(plu);
				} catch (Exception e) {
					oi.price=0.0;
				}
				oi.updateLineTotal();				
			}
		}
		ePOSApplication.getCurrentOrder().orderitems.removeAll(toremove);
	}
	
	
	public void checkPromotion(){
		checkPromotion(false);
	}
	
	public void checkPromotion(boolean force){
		if(HAVE_PROMOTION&&(force||AUTO_PROMOTION)){
			// Resetting first frees lines claimed in the previous pass so each run starts from
			// plain lines.
			resetPromotion();
			for(int i=0;i<promotions.size();i++){
				Promotion p = promotions.get(i);
				// A promotion whose type has no registered handler is skipped.
				PromotionHandler h = handlerHashMap.get(p.type);
				if(h!=null){
					h.checkPromotion(p);
				}
			}
			UIManager.updateOrder();
		}
	}
	
}
