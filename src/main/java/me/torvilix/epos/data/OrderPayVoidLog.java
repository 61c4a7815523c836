/*
 * A persisted snapshot of a voided payment line keeps the original line's fields and adds who
 * voided it, the reason and the approver. getTotal returns only the stored total.
 */
package me.torvilix.epos.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "orderpayvoidlog")
public class OrderPayVoidLog implements Serializable{
	@DatabaseField(id = true)
	public Long id;
	@DatabaseField
	public String name="";
	@DatabaseField
	public String sn="";
	@DatabaseField
	public Double total=0d;
	@DatabaseField(index = true)
	public boolean isTender=false;	
 	@DatabaseField
	public Long payID=0L;    
	@DatabaseField
	public Long reportGroup=0L;
	@DatabaseField
	public Date orderTime=new Date(System.currentTimeMillis());
	@DatabaseField
	public Boolean isPercent;
	@DatabaseField
	public Long employee_id;
	@DatabaseField
	public double value=0;
	@DatabaseField
	public Long type = 0L;
	@DatabaseField
	public Long void_by_id;
	@DatabaseField
	public String void_by_name;
	@DatabaseField
	public Date void_time;
	@DatabaseField
	public Long void_action_id;
	@DatabaseField(index = true)
	public int termID;
	@DatabaseField
	public String employee_name;
	/**
	 * This is stored as the orderid foreign column and left out of JSON output.
	 */
	@JSONField(serialize = false)
  	@DatabaseField(columnName = "orderid",foreign = true, index=true)
	public Order order;
	
	@DatabaseField
	public Long voidType;

	@DatabaseField
	public Long voidReasonID;
	
	@DatabaseField
	public String voidReason;
	
	@DatabaseField
	public Long voidByID;
	
	@DatabaseField
	public String voidByName;
	
	/**
	 * Defaults to the time the object is created, not the time it is saved.
	 */
	@DatabaseField
	public Date voidTime= new Date(System.currentTimeMillis());
	
	@DatabaseField
	public Long approvedByID;
	
	@DatabaseField
	public String approvedByName;
	
	@DatabaseField
	public Long voidID;
	
	public OrderPayVoidLog(){
		
	}
	/**
	 * The order argument is ignored, so no recalculation happens.
	 */
	public double getTotal(Order order){
		return total;
	}
}
