/*
 * Counts the tokens in an order in the same way as BundleManager, except that the 50 bundle also
 * expands into £7 and £9 token lines. getTokenCounts skips non-token lines through isNotToken,
 * replaces bundle lines with getOIs output and sums the qty of what remains. getInstance lazily
 * creates a single shared instance.
 */
package me.torvilix.epos.module.wwl;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;

public class BundleManager2020 {
	public static BundleManager2020 instance;
	public static BundleManager2020 getInstance(){
		if(instance == null) instance = new BundleManager2020();
		return instance;
	}
	
	private long BOX_OFFICE_ITEMID = 2200;
	private long PASS1 = 1450;
	private long PASS2 = 1451;
	
	/**
	 * Example: one "BUNDLE 50" line with qty 1 gives 8+6+6+1+2 = 23; adding a plain token line of
	 * qty 2 makes 25.
	 */
	public int getTokenCounts(Order o){
		List<Orderitem> ois = o.orderitems;
		List<Orderitem> ois_expanded = new ArrayList<Orderitem>();
		Orderitem oi = null;
		for(int i=0;i< ois.size(); i++){
			oi = ois.get(i);
			if(isNotToken(oi)) continue;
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
	 * An item is a token only when its majorgroup_id is 2 and its itemID differs from all three
	 * excluded IDs.
	 */
	public boolean isNotToken(Orderitem oi){
		return oi.itemID == BOX_OFFICE_ITEMID || 
				oi.itemID==PASS1||
				oi.itemID==PASS2||
				oi.majorgroup_id!=2;
	}
	
	/**
	 * The tokens per bundle unit total 4, 9 or 23; qty repeats the whole set, so qty 0 or less
	 * returns an empty list.
	 */
	public List<Orderitem> getOIs(String bundleName, int qty){
		List<Orderitem> list = new ArrayList<Orderitem>();
		for(int i=0;i<qty;i++){
			// The "10" test comes first, so a name containing both "10" and "50" expands as a 10
			// bundle; an unmatched bundle name contributes nothing.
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
				oi = new Orderitem();
				oi.name = "£7 Token";
				oi.qty = 1;
				list.add(oi);
				oi = new Orderitem();
				oi.name = "£9 Token";
				oi.qty = 2;
				list.add(oi);
			}
		}
		return list;
	}
	
}
