/*
 * Groups order lines into a discounted set under one main line. setPromotion scans the current
 * order for lines not flagged PROMOTION_SET that oiMatched accepts, flags them, tags them with the
 * promotion's sort and collects them in itemsMatched until their quantities reach p.qty.
 * postProcess takes that list, creates the main line for the promotion item, makes the collected
 * lines its children and applies the promotion item's linked discount to each.
 */
package me.torvilix.epos.promotion;

import android.util.Log;

import java.util.List;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.BitUtils;

public class GroupDiscPromotion extends BasePromotionHandler {

	@Override
	public void setPromotion(Promotion p,List<Orderitem> itemsMatched){
		List<Orderitem> orderitems = ePOSApplication.getCurrentOrder().orderitems;
		int currentQty = 0;
		for(int i=0;i<orderitems.size();i++){
			Orderitem oi = orderitems.get(i);
			if( !BitUtils.getBit(oi.status, Orderitem.PROMOTION_SET)
					&& oiMatched(p, oi)){
				currentQty += oi.qty;
				// With p.qty 3 and matching lines of qty 2 and 2, the second line lifts currentQty
				// to 4, so it is still claimed and exceedQty 1 goes to splitOI.
				if(currentQty>p.qty){
					int exceedQty =  currentQty-p.qty;
					oi.status = BitUtils.setBit(oi.status, Orderitem.PROMOTION_SET, true);
					oi.promotionIndex = p.sort;
					itemsMatched.add(oi);
					//split off the exceeding qty
					splitOI(oi, exceedQty);
					break;
				}else{
					oi.status = BitUtils.setBit(oi.status, Orderitem.PROMOTION_SET, true);
					oi.promotionIndex = p.sort;
					itemsMatched.add(oi);
					if(currentQty==p.qty){
						break;
					}
				}
			}
		}
	}

	@Override
	public void postProcess(List<Orderitem> itemsMatched,Promotion p){
		PLU plu = DataSource.getItem(p.itemID);
		Order order = ePOSApplication.getCurrentOrder();
		double orderTotal = order.getSubTotal();
		Orderitem mainoi = this.createMain(order, plu, 1.0, this.getFirstDate(itemsMatched));
		mainoi.setStatus(Orderitem.PROMOTION_MAIN,true);
		long next = mainoi.itemIndex+1;
		Log.e("PRP", "mainoi "+mainoi.itemIndex+" next "+next);
		// Without the promotion item the main line is still created and totalled, but the matched
		// lines are neither reparented nor discounted.
		if(plu!=null){
			for(int i=0;i<itemsMatched.size();i++){
				Orderitem soi = itemsMatched.get(i);
				double discountreplace = soi.linetotal;
				soi.modifierLevel = 1L;
				soi.parent_index = mainoi.itemIndex;
				// Children get consecutive indexes right after the main line's index.
				soi.itemIndex = next++;
				Log.e("PRP", "grupdic "+soi.name+" "+soi.parent_index+" me "+soi.itemIndex);
				double d = 0;
				try {
					PLU item = DataSource.getItem(soi.itemID);
					d =PriceLevelManager.getInstance().getPrice(item);
				} catch (Exception e) {
					d=0;
				}
				// The appended price is the item's current price-level price, or 0 when the lookup
				// throws.
				soi.name = soi.name+" ("+ePOSApplication.currency.getSymbol()+ePOSApplication.currency.getDF().format(d)+")";
			}
			for(int i=0; i<itemsMatched.size();i++){
				Orderitem soi = itemsMatched.get(i);
				discOI(soi, plu);
			}
		}
		setMainTotal(mainoi);
	}

	private void setMainTotal(Orderitem mainoi) {
		double total = mainoi.getItemTotal();
		if(total>0)
			mainoi.name = mainoi.name +" ("+ePOSApplication.currency.getSymbol()+ePOSApplication.currency.getDF().format(total)+")";
	}
	
	private void discOI(Orderitem oi, PLU plu) {
		// The discount comes from the promotion item's discountLink, not from the line; with no
		// such discount the line is left untouched.
		Discount disc = DataSource.getDiscount((long)plu.discountLink);
		if(disc!=null){
			oi.discID = disc.recordID;
			oi.discName = disc.Name;
			oi.discValue = disc.Amount;
			if(disc.Percent){
				// Amount 0 means an open percentage read from ePOSApplication.qty, e.g. qty 2,
				// price 5.00 and 10 give 2×5×10/100×−1 = −1.00; if parsing fails, Amount 0 is used
				// and the discount is zero.
				if(disc.Amount==0){
					try{
						int off = Integer.parseInt(ePOSApplication.qty);
						oi.discAmount = BeeScale.getValue(oi.qty*oi.price*off/100d*-1);
						if(disc.ItemDiscount)
							oi.discName = disc.Name+" "+off+"%";
						else
							oi.discName = disc.Name;
						List<Orderitem> subitems = oi.items;
						if(subitems.size()>0){
							for(int i=0;i<subitems.size();i++){
								Orderitem sub = subitems.get(i);
								sub.discID = disc.recordID;
								if(disc.ItemDiscount)
									sub.discName = disc.Name+" "+off+"%";
								else
									sub.discName = disc.Name;
								sub.discAmount = BeeScale.getValue(sub.qty*sub.price*off/100d*-1);
								sub.updateLineTotal();
							}
						}
					}catch(Exception d){
						oi.discAmount = BeeScale.getValue(oi.qty*oi.price*disc.Amount/100d*-1);
					}
				}
				else{
					oi.discAmount = BeeScale.getValue(oi.qty*oi.price*disc.Amount/100d*-1);
					List<Orderitem> subitems = oi.items;
					if(subitems.size()>0){
						for(int i=0;i<subitems.size();i++){
							Orderitem sub = subitems.get(i);
							sub.discID = disc.recordID;
							sub.discName = disc.Name;
							sub.discAmount = BeeScale.getValue(sub.qty*sub.price*disc.Amount/100d*-1);
							sub.updateLineTotal();
						}
					}
				}
			}
			else{
				// A fixed discount is copied as stored, without the sign flip or scaling by qty.
				oi.discAmount = disc.Amount;
			}
			// HALO caps the discount size: with HALO 3, −5.00 becomes −3.00.
			if(disc.HALO>0&&oi.discAmount<disc.HALO*-1){
				oi.discAmount = disc.HALO*-1;
			}
			oi.updateLineTotal();
		}
	}
	
	@Override
	public int getType() {
		return 3;
	}

}
