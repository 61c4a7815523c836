/*
 * Prices a set of matched order lines at the promotion item's price. setPromotion claims unflagged
 * lines accepted by oiMatched, marking them PROMOTION_SET and PROMOTION_CHECKED, until their
 * quantities reach p.qty, passing the excess of a crossing line to splitOI. postProcess then
 * creates the main line, reparents the claimed lines under it with consecutive indexes and
 * rescales their unit prices so the set totals the promotion price.
 */
package me.torvilix.epos.promotion;

import android.util.Log;

import java.util.List;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.BitUtils;

public class MultiItemPromotion extends BasePromotionHandler {

	@Override
	public void setPromotion(Promotion p,List<Orderitem> itemsmatched){
		List<Orderitem> orderitems = ePOSApplication.getCurrentOrder().orderitems;
		int currentQty = 0;
		for(int i=0;i<orderitems.size();i++){
			Orderitem oi = orderitems.get(i);
			if( !BitUtils.getBit(oi.status, Orderitem.PROMOTION_SET) && oiMatched(p,oi)){
				currentQty += oi.qty;
				if(currentQty>p.qty){
					int exceedQty =  currentQty-p.qty;
					oi.status = BitUtils.setBit(oi.status, Orderitem.PROMOTION_SET, true);
					itemsmatched.add(oi);
					oi.setStatus(Orderitem.PROMOTION_CHECKED, true);
					splitOI(oi, exceedQty);
					break;
				}else{
					oi.status = BitUtils.setBit(oi.status, Orderitem.PROMOTION_SET, true);
					itemsmatched.add(oi);
					oi.setStatus(Orderitem.PROMOTION_CHECKED, true);
					if(currentQty==p.qty){
						break;
					}
				}
			}
		}
	}

	public void processNonPromoItemIndex(){
		List<Orderitem> orderitems = ePOSApplication.getCurrentOrder().orderitems;
		for(int i=0;i<orderitems.size();i++){
			Orderitem oi = orderitems.get(i);
			if(oi.checkStatus(Orderitem.PROMOTION_MAIN)){
				
			}else if(oi.checkStatus(Orderitem.PROMOTION_SET)){
				
			}
		}
	}	
	
	@Override
	public void postProcess(List<Orderitem> itemsMatched,Promotion p){
		PLU plu = DataSource.getItem(p.itemID);
		Order order = ePOSApplication.getCurrentOrder();
		double orderTotal = order.getSubTotal();
		// The sign follows the order subtotal, so with a negative subtotal the lines are scaled
		// toward the negated promotion price.
		int discSigned = 1;
		if(orderTotal<0)
			discSigned = -1;
		Orderitem mainoi = this.createMain(order,  plu, 1.0, this.getFirstDate(itemsMatched));
		mainoi.setStatus(Orderitem.PROMOTION_MAIN,true);
		long next = mainoi.itemIndex+1;
		Log.e("PRP", "mainoi "+mainoi.itemIndex+" next "+next);
		if(plu!=null){
			double newtotal = 0.d ;
			try {
				newtotal = PriceLevelManager.getInstance().getPrice(plu)*discSigned;
			} catch (Exception e) {
				newtotal = 0 ;
			}
			// discountreplace sums the current line totals of the set and is the divisor for the
			// scaling below.
			double discountreplace = 0;
			for(int i=0;i<itemsMatched.size();i++){
				Orderitem oi = itemsMatched.get(i);
				discountreplace +=oi.linetotal;
				oi.modifierLevel = 1L;
				oi.parent_index = mainoi.itemIndex;
				oi.itemIndex = next++;
				Log.e("PRP", "mutlti "+oi.name+" "+oi.parent_index+" me "+oi.itemIndex);
				double d = 0;
				try {
					PLU item = DataSource.getItem(oi.itemID);
					d =PriceLevelManager.getInstance().getPrice(item);
				} catch (Exception e) {
					d=0;
				}
				oi.name = oi.name+" ("+ePOSApplication.currency.getSymbol()+ePOSApplication.currency.getDF().format(d)+")";
			}
			double currentline = 0;
			// A zero sum would divide by zero below; using newtotal instead makes the ratio 1 when
			// newtotal is non-zero.
			if(discountreplace==0){
				discountreplace =newtotal;
			}
			//spread the promotion price over the matched items, the last one takes the remainder
			for(int i=0; i<itemsMatched.size();i++){
				Orderitem oi = itemsMatched.get(i);
				// Example: price 10, lines qty 1 at 6 and qty 2 at 4 (totals 14): the first
				// becomes 6×10/14, about 4.29 after BeeScale.getValue, and the last gets (10 −
				// 4.29)/2.
				oi.price = BeeScale.getValue(oi.price*(newtotal/discountreplace));
				if(i!=(itemsMatched.size()-1)){
					currentline+=oi.price*oi.qty;
				}else{
					// The last line takes the remainder so the prices add up to newtotal despite
					// rounding, divided by its qty to give a unit price.
					oi.price = (newtotal-currentline)/oi.qty;
				}
			}
		}
	}
	
	@Override
	public int getType() {
		return 1;
	}

}
