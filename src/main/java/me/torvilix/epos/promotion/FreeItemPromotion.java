package me.torvilix.epos.promotion;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.BitUtils;

/**
 * Keeps its own promotion list, which is never filled here, so checkPromotion returns at once
 * unless something adds to it; this handler's type 4 is not registered by PromotionManager.
 */
public class FreeItemPromotion implements PromotionHandler{

	List<Promotion> promotions = new ArrayList<Promotion>();

	private long promoItemID;

	/**
	 * reset promotion check only the promotion
	 */
	public void resetPromotion(){
		for(int i=0;i<promotions.size();i++){
			Promotion p = promotions.get(i);
			// Re-reads the current order for every promotion, so items removed for an earlier
			// promotion are already gone for the next one.
			List<Orderitem> orderitems = ePOSApplication.getCurrentOrder().orderitems;
			List<Orderitem> onesneedtoremove = new ArrayList<Orderitem>();
			for(int j=0;j<orderitems.size();j++){
				Orderitem oi = orderitems.get(j);
				// Items of the promotion's department that were freed get their price-level price
				// back; if pricing throws, the price falls to 0.0 rather than leaving the line
				// free.
				if(oi.department_id==p.departmentID&&oi.checkStatus(Orderitem.PROMOTION_SET)){
					PLU plu = DataSource.getItem(oi.itemID);
					oi.status = BitUtils.setBit(oi.status, Orderitem.PROMOTION_SET, false);
					try {
						oi.price = PriceLevelManager.getInstance().getPrice(plu);
					} catch (Exception e) {
						oi.price=0.0;
					}
					oi.updateLineTotal();
				}
				// Lines whose item is the promotion item itself are removed entirely, so every
				// reset drops all added promo lines for this promotion.
				if(oi.itemID==p.itemID){
					onesneedtoremove.add(oi);
				}
			}
			// Removal is done after the loop so the index walk over orderitems is not disturbed.
			ePOSApplication.getCurrentOrder().orderitems.removeAll(onesneedtoremove);
		}
	}

	@Override
	public void checkPromotion(Promotion promotion) {
		if(promotions==null||promotions.size()==0){
			return ;
		}
		// Reset first so the count in hasPromotion only sees items not already consumed by an
		// earlier pass.
		resetPromotion();
		for(int k=0;k<promotions.size();k++){
			Promotion p = promotions.get(k);
			// Applies the promotion repeatedly while enough unpromoted qty remains, e.g. qty 2 and
			// four matching items gives two passes.
			while(hasPromotion(p)){
				setPromotion(p);
			}
		}

	}

	//true when enough unpromoted items of the department are in the order
	public boolean hasPromotion(Promotion p){
		List<Orderitem> orderitems = ePOSApplication.getCurrentOrder().orderitems;
		boolean hp = false;
		int itemCounts = 0;
		for(int i=0;i<orderitems.size();i++){
			Orderitem oi = orderitems.get(i);
			if(BitUtils.getBit(oi.status, Orderitem.PROMOTION_SET)==false
					&& oi.itemID!=p.itemID 
					&& oi.department_id==p.departmentID){
				itemCounts +=oi.qty;
			}
		}
		if(itemCounts>=p.qty){
			hp = true;
		}
		return hp;
	}

	/**
	 * Marks matching lines free in order until p.qty is reached, then adds one promo item line.
	 */
	public void setPromotion(Promotion p){
		List<Orderitem> orderitems = ePOSApplication.getCurrentOrder().orderitems;
		int itemCounts = 0;
		for(int i=0;i<orderitems.size();i++){
			Orderitem oi = orderitems.get(i);
			if(BitUtils.getBit(oi.status, Orderitem.PROMOTION_SET)==false
					&&oi.itemID!=p.itemID  
					&& oi.department_id==p.departmentID){
				if(itemCounts>=p.qty){
					break;
				}
				itemCounts +=oi.qty;
				// The line that crosses p.qty is marked as used but keeps its price; its surplus
				// is handed to splitItem, which does nothing.
				if(itemCounts>p.qty){
					int needlast = itemCounts - p.qty;
					splitItem(oi, needlast);
					oi.status = BitUtils.setBit(oi.status, Orderitem.PROMOTION_SET, true);
					break;
				}else{
					oi.status = BitUtils.setBit(oi.status, Orderitem.PROMOTION_SET, true);
					oi.price = 0.0;
					oi.updateLineTotal();
				}
			}
		}
		promoItemID = p.itemID;
		addPromoItem();
	}

	//adds the promotion item line to the current order
	private void addPromoItem(){
		// If the promotion item is not in the data source no line is added, and the loop in checkPromotion
		// ends only once hasPromotion turns false.
		PLU plu = DataSource.getItem(promoItemID);//free promotion item id of the current promotion
		if(plu!=null){
			Orderitem oi = new Orderitem();
			oi.itemID = plu.id;
			oi.setVat(plu, ePOSApplication.vat);
			oi.isNewItem = true;
			if(plu.isDiscountable()==false)
				oi.status = BitUtils.setBit(oi.status, Orderitem.PLU_NOT_DISCOUNTABLE, true);
			oi.department_id = plu.department;
			oi.majorgroup_id = plu.majorGroup;
			Department d = DataSource.getDepartment(plu.department);
			// Assumes the major group and department of the item exist; a missing one throws here.
			oi.majorgroup_name = DataSource.getMajorGroup(plu.majorGroup).groupName;
			oi.department_name = d.departmentDesc;
			if(plu.itemDesc!=null){
				oi.name = plu.itemDesc;
				oi.modifierLevel = 0L; 
			}
			else{
				oi.name = "";
			}
			try {
				oi.price = PriceLevelManager.getInstance().getPrice(plu);
			} catch (Exception e) {
				oi.price=0.0;
			}
			oi.qty = 1;
			oi.updateLineTotal();
			ePOSApplication.getCurrentOrder().orderitems.add(oi);
			ePOSApplication.lastOI = oi;			
		}
	}

	private void splitItem(Orderitem oi,int needlast){//TODO split oi ?
		
	}

	@Override
	public int getType() {
		return 4;
	}
}
