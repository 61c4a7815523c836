/*
 * ORMLite entity stored in table "ordertax", holding one tax line tied to an Order through the
 * indexed orderid foreign column, which fastjson leaves out of its output. getCalcTotal and
 * calcTotalAlsoUpdate walk the order's items. For each item they refresh the line total, find this
 * record's tax among the item's department taxes through hasThisTax, and add the tax on that line
 * when TaxManager.meetMBT accepts it and isTender is true. getCalcTotal only returns the sum,
 * while calcTotalAlsoUpdate writes it into total, which getTotal then reports.
 */
package me.torvilix.epos.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.TaxManager;

@DatabaseTable(tableName = "ordertax")
public class OrderTax implements Serializable {
	@JSONField(serialize=false)
	@DatabaseField(columnName = "orderid", foreign = true, index=true  )
	public Order order;
	@DatabaseField(id=true)
	public Long id;
	@DatabaseField
	public String name = "";
	@DatabaseField
	public String sn = "";
	@DatabaseField
	public Double total = 0d;
	@DatabaseField
	public Boolean isPercent;
	@DatabaseField(index=true)
	public boolean isTender = false;
	@DatabaseField
	public Long taxID = 0l;
	@DatabaseField
	public Long reportGroup = 0l;
	@DatabaseField
	public Date orderTime = new Date(System.currentTimeMillis());
	@DatabaseField
	public double value = 0l;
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
	public Boolean isVoided = false;
	
	/**
	 * The Order argument is ignored; the stored total is returned, i.e. the last value written by
	 * calcTotalAlsoUpdate or loaded from the row.
	 */
	public double getTotal(Order order){
		return total;
	}
	
	@JSONField(serialize=false)
	public double getCalcTotal(){
		double total =0d;
		// Any exception inside, for example from a null order or item list, ends the loop and the
		// sum gathered so far is returned.
		try {
			List<Orderitem> orderitems = order.orderitems;
			for(int i=0; i<orderitems.size(); i++){
				Orderitem orderitem = orderitems.get(i);
				Tax tax = hasThisTax(orderitem.department_id);
				// Recomputing the line first means the threshold test and the tax amount both use
				// the item's current qty, price and discount, and the item itself is updated as a
				// side effect.
				orderitem.updateLineTotal();
				// The threshold test gets the absolute line total, so a negative line is judged by
				// its size while its tax keeps the sign: a linetotal of -10 at Rate 20 is tested
				// as 10 and adds BeeScale.getValue(-2.0).
				if(TaxManager.getInstance().meetMBT(tax,orderitem.department_id , Math.abs(orderitem.linetotal))) { 
					if(tax!=null && isTender){
						// Example: linetotal 12.50 at Rate 8 gives 12.50*8/100 = 1.0 before
						// BeeScale.getValue.
						total += BeeScale.getValue(orderitem.linetotal*tax.Rate/100d);
					}
				}
			}
		} catch (Exception e) {	}
		return total;
	}
	@JSONField(serialize=false)
	public void calcTotalAlsoUpdate(){
		try {
			List<Orderitem> orderitems = order.orderitems;
			// Resetting total before the loop keeps repeated calls from piling up; if an exception
			// stops the loop, total holds the partial sum.
			this.total = 0d;
			for(int i=0; i<orderitems.size(); i++){
				Orderitem orderitem = orderitems.get(i);
				Tax tax = hasThisTax(orderitem.department_id);
				orderitem.updateLineTotal();
				if(TaxManager.getInstance().meetMBT(tax,orderitem.department_id , Math.abs(orderitem.linetotal))) { 
					if(tax!=null && isTender){
						double value = BeeScale.getValue(orderitem.linetotal*tax.Rate/100d);
						this.total +=  value;
					}
				}
			}
		} catch (Exception e) {	}
	}
	
	@JSONField(serialize=false)
	private Tax hasThisTax(long depID){
		List<Tax> taxes = DataSource.getDepartmentTaxes(depID);
		for(int i=0; i<taxes.size(); i++){
			Tax tax = taxes.get(i);
			if(tax.recordID==taxID)
				return tax;
		}
		return null;
	}
}
