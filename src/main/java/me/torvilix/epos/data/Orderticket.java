/*
 * ORMLite entity in table "orderticket", holding one ticket line in an order. setProduct fills the
 * line from an event and a ticket product. It follows Orderitem's scheme: the constructor gives it
 * the next free itemIndex among the current order's tickets, status is read and written bitwise
 * through BitUtils, and updateLineTotal computes qty*price+discAmount through BeeScale.getValue.
 */
package me.torvilix.epos.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ticketing.ft.data.Data;
import me.torvilix.epos.ticketing.ft.data.Product;
import me.torvilix.epos.utils.BitUtils;

@DatabaseTable(tableName = "orderticket")
public class Orderticket implements Serializable {
	@JSONField(serialize=false)
	@DatabaseField(columnName = "orderid", foreign = true, index=true  )
	public Order order;

	@DatabaseField(id=true)
	public Long id;

	@DatabaseField
	public String itemType = "PLU";

	@DatabaseField
	public Long tID = 0l;

	@DatabaseField
	public Long eventID = 0l;

	@DatabaseField
	public Long productID = 0l;

	@DatabaseField
	public String eventName = "";
	@DatabaseField
	public String productName = "";

	@DatabaseField
	public Double price = 0d;
	@DatabaseField
	public Double cost = 0d;
	@DatabaseField
	public Double vat = 0d;

	@DatabaseField
	public Double linetotal = 0d;

	/**
	 * Integer starting at 0, unlike Orderitem's double 1; setProduct sets it to 1.
	 */
	@DatabaseField
	public  Integer qty= 0;

	@DatabaseField
	public Long itemIndex = 0l;

	@DatabaseField
	public String seat_reservation_token;
	@DatabaseField
	public String seat;
	@DatabaseField
	public String seat_type;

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

	public void setStatus(int s, boolean v){
		status = BitUtils.setBit(status, s, v);
	}

	public boolean checkStatus(int s){
		return BitUtils.getBit(status, s);
	}

	public Orderticket() {
		// order is still null here, so the index is taken from the current order's ordertickets.
		itemIndex = getLastIndex();
	}

	public void setProduct(Data p, Product pp){
		// Each call resets qty to 1 and replaces the ids, names, prices, discount and VAT; only
		// the event name comes from Data, the rest from Product.
		qty = 1;
		tID = new Long(pp.getId());
		eventID = new Long(pp.getEvent_id());
		productID = new Long(pp.getProduct_id());
		eventName = p.getName();
		productName = pp.getProduct_name();
		price = pp.getPrice();
		cost = pp.getCost();
		discAmount = pp.getDiscount();
		vat = pp.getVat();
		// Discount and BeeScale are left out here, so the result can differ from updateLineTotal:
		// price 20 with discount -2 gives 20 here and 18 there.
		linetotal = pp.getPrice() * qty;
	}

	/**
	 * Returns one more than the largest itemIndex among the tickets, or 1 when there are none.
	 * Example: 3 and 7 give 8.
	 */
	public long getLastIndex(){
		List<Orderticket> list ;
		if(order!=null)
			list = order.ordertickets;
		else
			list = ePOSApplication.getCurrentOrder().ordertickets;
		long index = 1l;
		for(int i=0; i<list.size(); i++){
			Orderticket oi = list.get(i);
			if(oi.itemIndex>=index)
				index =	oi.itemIndex+1l;
		}
		return index;
	}

	public void updateLineTotal(){
		// qty is widened to double before multiplying. Example: 2 × 15.00 with discAmount -3.00
		// gives 27.00 before BeeScale.getValue.
		linetotal = BeeScale.getValue(qty.doubleValue()*price+discAmount);
	}
}
