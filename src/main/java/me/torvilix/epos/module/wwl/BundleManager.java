/*
 * Counts the tokens in an order, expanding token bundles into their token parts. getTokenCounts
 * filters each line through isNotToken, passes bundle lines to getOIs and sums the qty of
 * everything left. getInstance creates one shared instance on its first call and returns it
 * afterwards.
 */
package me.torvilix.epos.module.wwl;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;

public class BundleManager {
	public static BundleManager instance;
	public static BundleManager getInstance(){
		if(instance == null) instance = new BundleManager();
		return instance;
	}
	
	private long BOX_OFFICE_ITEMID = 2200;
	private long PASS1 = 1450;
	private long PASS2 = 1451;
	
	/**
	 * Example: a "Bundle 10" line with qty 2 expands to 2 × (1+2+1) = 8, and a plain token line of
	 * qty 3 adds 3, giving 11.
	 */
	public int getTokenCounts(Order o){
		List<Orderitem> ois = o.orderitems;
		List<Orderitem> ois_expanded = new ArrayList<Orderitem>();
		Orderitem oi = null;
		for(int i=0;i< ois.size(); i++){
			oi = ois.get(i);
			if(isNotToken(oi)) continue;
			// Bundle detection ignores case and depends only on the name, not the item ID.
			if(oi.name.toUpperCase().startsWith("BUNDLE")){
				List<Orderitem> result = getOIs(oi.name, (int)oi.qty);
				ois_expanded.addAll(result);
				continue;
			}
			ois_expanded.add(oi);
		}
		int count = 0;
		for(int i = 0; i < ois_expanded.size(); i++){
			oi = ois_expanded.get(i);
			count+=oi.qty;
		}
		return count;
	}
	
	/**
	 * A line counts as a token only if its majorgroup_id is 2 and its itemID is none of the three
	 * excluded IDs.
	 */
	public boolean isNotToken(Orderitem oi){
		return oi.itemID == BOX_OFFICE_ITEMID || 
				oi.itemID==PASS1||
				oi.itemID==PASS2||
				oi.majorgroup_id!=2;
	}
	
	/**
	 * Each bundle unit adds fixed lines totalling 4, 9 or 20 tokens; only their qty values feed
	 * getTokenCounts.
	 */
	public List<Orderitem> getOIs(String bundleName, int qty){
		List<Orderitem> list = new ArrayList<Orderitem>();
		for(int i=0;i<qty;i++){
			// The branches are checked in order, so a name containing both "10" and "20" takes
			// this first branch; a name containing none of the three numbers yields an empty list.
			if(bundleName.toUpperCase().startsWith("BUNDLE") && bundleName.contains("10")){
				Orderitem oi = new Orderitem();
				oi.name = "£1 Token";
				oi.qty = 1;
				list.add(oi);
				oi = new Orderitem();
				oi.name = "£2 Token";
				oi.qty = 2;
				list.add(oi);
				oi = new Orderitem();
				oi.name = "£5 Token";
				oi.qty = 1;
				list.add(oi);
			}else if(bundleName.toUpperCase().startsWith("BUNDLE") && bundleName.contains("20")){
				Orderitem oi = new Orderitem();
				oi.name = "£1 Token";
				oi.qty = 4;
				list.add(oi);
				oi = new Orderitem();
				oi.name = "£2 Token";
				oi.qty = 3;
				list.add(oi);
				oi = new Orderitem();
				oi.name = "£5 Token";
				oi.qty = 2;
				list.add(oi);
			}else if(bundleName.toUpperCase().startsWith("BUNDLE") && bundleName.contains("50")){
				Orderitem oi = new Orderitem();
				oi.name = "£1 Token";
				oi.qty = 8;
				list.add(oi);
				oi = new Orderitem();
				oi.name = "£2 Token";
				oi.qty = 6;
				list.add(oi);
				oi = new Orderitem();
				oi.name = "£5 Token";
				oi.qty = 6;
				list.add(oi);
			}
		}
		return list;
	}
	
}
