/*
 * ORMLite entity in table "orderitem", also written by Jackson XML as a LINE_ITEM element, holding
 * one order line. Lines form a tree: a child's parent_index equals its parent's itemIndex,
 * getSubitem gathers the direct children, and getItemTotal sums them after refreshing each child's
 * line total. The constructor gives each new line the next free itemIndex in the current order.
 * status is read and written bitwise through BitUtils, and setVat chooses the line's rate from its
 * department's taxes or a fallback.
 */
package me.torvilix.epos.data;

import android.util.Log;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.BitUtils;

@JacksonXmlRootElement(localName = "LINE_ITEM")
@DatabaseTable(tableName = "orderitem")
public class Orderitem implements Serializable {
public static int PLU_NOT_DISCOUNTABLE = 1;
public	static	int STATUS_COMBO_SET = 4;
public	static	int STATUS_COMBO_MAIN = 5;
public	static	int STATUS_COMBO_CHECKED = 3;
public	static	int STATUS_REFUND = 6;
public	static	int STATUS_VOUCHER_DISC = 10;
public static int PROMOTION_SET = 0x0002;
public static int PROMOTION_MAIN = 0x0C;
public static int PROMOTION_CHECKED = 0x0B;
public static int TYPE_SCALE = 9;
	@JSONField(serialize=false)
	@DatabaseField(columnName = "orderid", foreign = true , index=true )
	public Order order;
	@DatabaseField(id=true)
	public Long id;
	@DatabaseField
	@JacksonXmlProperty(localName = "ITEM_TYPE")
	public String itemType = "PLU";
	@DatabaseField
	@JacksonXmlProperty(localName = "ITEM_ID")
	public Long itemID = 0l;
	@DatabaseField
	@JacksonXmlProperty(localName = "ITEM_DESC")
	public String name = "";
	@DatabaseField
	@JacksonXmlProperty(localName = "PRICE")
	public Double price = 0d;
	@DatabaseField
	public Double linetotal = 0d;
	@DatabaseField
	@JacksonXmlProperty(localName = "QTY")
	public  double qty= 1;
	@DatabaseField
	@JacksonXmlProperty(localName = "ITEM_INDEX")
	public Long itemIndex = 0l;
	/**
	 * Not persisted, so it is lost on reload.
	 */
	public Long newItemIndex = 0l;
	@DatabaseField
	@JacksonXmlProperty(localName = "MODIFIER_LEVEL")
	public Long modifierLevel = 0l;
	@DatabaseField
	@JacksonXmlProperty(localName = "WEIGHT")
	public double weight = 0;
	@DatabaseField
	@JacksonXmlProperty(localName = "SEAT")
	public Long seat = 1l;
	@JsonIgnore
	@DatabaseField
	public boolean isNewItem = false;
	@DatabaseField
	public boolean isPrinted = false;
	@JsonIgnore
	@DatabaseField
	public Long parent_index = -1l;
	@DatabaseField
	public Long status = 0l;
	@JsonIgnore
	@DatabaseField
	public Long department_id = 1l;
	@JsonIgnore
	@DatabaseField
	public String department_name= "";
	@JsonIgnore
	@DatabaseField
	public Long majorgroup_id = -1l;
	@JsonIgnore
	@DatabaseField
	public String majorgroup_name= "";
	@DatabaseField
	public Date recordTime = new Date(System.currentTimeMillis());;
	@DatabaseField
	public Boolean isVoided = false;
	@DatabaseField
	public int serviceRound = 1;
	@DatabaseField
	public Double vat = 0d;
	@DatabaseField
	public long discID = 0;
	@DatabaseField
	public Double discAmount = 0d;
	@DatabaseField
	public Double discValue = 0d;
	@DatabaseField
	public String discName = "";
	@DatabaseField
	public Double mjgDiscAmt = 0d;
	@DatabaseField
	public Double deptDiscAmt = 0d;
	@DatabaseField
	public Long employee_id;
	@DatabaseField
	public String employee_name;
	@DatabaseField(index=true)
	public int termID ;
	@DatabaseField
	public Long void_by_id;
	@DatabaseField
	public String void_by_name;
	@DatabaseField
	public Long void_action_id;
	@DatabaseField
	public Date void_time;
	@DatabaseField
	public String tableID;
	@DatabaseField
	public String tableGroupID;
	@DatabaseField
	public String remark;
	public double splitQty = 1; //这个不入库
	@JSONField(serialize=false)
	public int promotionIndex = 0;
	@JSONField(serialize=false)
	public boolean own_print = false;
	public boolean isFromOrder = false;
	/**
	 * Kept out of both the database and fastjson output.
	 */
	@JSONField(serialize=false)
	public List<Orderitem> items = new ArrayList<>() ;
	@DatabaseField
	public Long mod_id;
	@DatabaseField
	public Long mod_item_id;

	
	@JSONField(serialize=false)
	public List<Orderitem> getSubitem(){
		if(order==null)
			order = ePOSApplication.getCurrentOrder();
		List items = new ArrayList<Orderitem>();
		List<Orderitem> os = order.orderitems;
		for(int i=0; i<os.size(); i++){
			Orderitem ol = os.get(i);
			if(ol.parent_index.longValue()==itemIndex.longValue())
				items.add(ol);
		}
		return items;
	}
	@JSONField(serialize=false)
	public List<Orderitem> getSubitem(List<Orderitem> designList){
		List items = new ArrayList<Orderitem>();
		List<Orderitem> os = designList;
		for(int i=0; i<os.size(); i++){
			Orderitem ol = os.get(i);
			if(ol.parent_index.longValue()==itemIndex.longValue())
				items.add(ol);
		}
		return items;
	}
	@JSONField(serialize=false)
	public double getItemTotal(){
		double total = 0;
		List<Orderitem> os = getSubitem();
		for(int i=0; i<os.size(); i++){
			Orderitem ol = os.get(i);
			// Each child's linetotal is recomputed and stored before it is added.
			ol.updateLineTotal();
			total += ol.linetotal;
		}
		return total;
	}
	/**
	 * Not persisted; starts as null.
	 */
	@JSONField(serialize=false)
	public Date lastRoundTime = null;

	
	public Orderitem() {
		// order is still null while the constructor runs, so the index always comes from
		// ePOSApplication.getCurrentOrder(), including when ORMLite builds rows from the database.
		itemIndex = getLastIndex();
	}
	
	public void setStatus(int s, boolean v){
		// Sets or clears bit s of status, leaving the other bits unchanged.
		status = BitUtils.setBit(status, s, v);
	}
	
	@JSONField(serialize=false)
	public boolean checkStatus(int s){
		return BitUtils.getBit(status, s);
	}
	@JSONField(serialize=false)
	public long getLastIndex(){
		List<Orderitem> list ;
		if(order!=null)
			list = order.orderitems;
		else
			list = ePOSApplication.getCurrentOrder().orderitems;
		long index = 1l;
		for(int i=0; i<list.size(); i++){
			Orderitem oi = list.get(i);
			if(oi.itemIndex>=index)
				index =	oi.itemIndex+1l;
		}
		return index;
	}
	@JSONField(serialize=false)
	public void setVat(PLU p, double defaultVat) {
		try{
		// Resolves the PLU's department, then takes the rate of the first tax listed for it.
		List<Tax> departTax = DataSource.getDepartmentTaxes(DataSource.getDepartment(p.department).id);;
		Tax t = null;
		if(departTax.size()>0){
			t = departTax.get(0);
		}
		if(t!=null) {
			vat = t.Rate;
	Log.e("WEI", "good plu "+p.itemDesc+" "+p.nonTaxable+" "+vat);

		} else{

			// With no department tax, a nonTaxable PLU gets 0 and any other gets defaultVat.
			vat = p.nonTaxable?0:defaultVat;
	Log.e("WEI", "bad plu "+p.itemDesc+" "+p.nonTaxable+" "+vat);

		}
		}catch(Exception x){
			// Any failure in the lookup, such as an unknown department, takes the same fallback as
			// an empty tax list.
			vat = p.nonTaxable?0:defaultVat;

			Log.e("WEI", "bad plu "+p.itemDesc+" "+p.nonTaxable+" "+vat);
		}
	}
	
	@JSONField(serialize=false)
	public Orderitem getParent(){
		if(order==null)
			order = ePOSApplication.getCurrentOrder();
		// Delegates to Order.getParent after making sure an order is attached.
		return order.getParent(this);
	}

	public void updateLineTotal(){
		// discAmount is added, not subtracted: qty 2, price 5.00 and discAmount -1.00 give 9.00
		// before BeeScale.getValue.
		linetotal = BeeScale.getValue(qty*price+discAmount);
	}
}
