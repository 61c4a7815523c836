/*
 * A persisted payment or adjustment line belongs to an order. For discount and service-charge
 * lines, calcTotal and getTotal work out the amount from the linked Discount. A percent discount
 * is applied to the service-charge subtotal, the discount subtotal, or the items whose department
 * matches the discount's single tax table. getTotal stores the computed amount in total, while
 * calcTotal only returns it. Both methods fill in the current employee when employee_id is empty.
 */
package me.torvilix.epos.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ePOSApplication;

@DatabaseTable(tableName = "orderpay")
public class OrderFinancial implements Serializable{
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
	public String response="";
	@DatabaseField
	public String vendor = "";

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
	@JSONField(serialize = false)
	@DatabaseField(columnName = "orderid",foreign = true, index=true)
	public Order order;

	/**
	 * These are codes for the type field. calcTotal and getTotal set FINANCIAL_SERVICE_CHARGE.
	 */
	static public long FINANCIAL_ACCOUNT=9;
	static public long FINANCIAL_FORTRESS=8;
	static public long FINANCIAL_SERVICE_CHARGE=10;
	static public long FINANCIAL_TIPS=11;

	/**
	 * Returns the tax table number only when exactly one is set. For example, TaxTable3 alone
	 * gives 3, while TaxTable2 and TaxTable5 together give 0. A null flag throws on unboxing.
	 */
	private long getMJControl(Discount d){
		int result = 0;
		long modTable = 0L;
		if(d.TaxTable1==true){
			result++;
			modTable = 1L;
		}
		if(d.TaxTable2==true){
			result++;
			modTable = 2L;
		}
		if(d.TaxTable3==true){
			result++;
			modTable = 3L;
		}
		if(d.TaxTable4==true){
			result++;
			modTable = 4L;
		}
		if(d.TaxTable5==true){
			result++;
			modTable = 5L;
		}
		if(d.TaxTable6==true){
			result++;
			modTable = 6L;
		}
		if(d.TaxTable7==true){
			result++;
			modTable = 7L;
		}
		if(d.TaxTable8==true){
			result++;
			modTable = 8L;
		}

		return result==1? modTable : 0;
	}

	/**
	 * Any number outside 1 to 8, including 0, matches no department.
	 */
	private boolean match(Department d, long taxTable){
		if(taxTable == 1){
			return d.TaxTable1;
		}
		if(taxTable == 2){
			return d.TaxTable2;
		}
		if(taxTable == 3){
			return d.TaxTable3;
		}
		if(taxTable == 4){
			return d.TaxTable4;
		}
		if(taxTable == 5){
			return d.TaxTable5;
		}
		if(taxTable == 6){
			return d.TaxTable6;
		}
		if(taxTable == 7){
			return d.TaxTable7;
		}
		if(taxTable == 8){
			return d.TaxTable8;
		}
		return false;
	}

	/**
	 * With a single tax table, it sums the line totals of discountable items in matching
	 * departments. It takes d.Amount percent of that sum and caps the result at HALO when HALO is
	 * positive. For example, a sum of 200 at 10% gives 20, and a HALO of 15 lowers it to 15.
	 * Without a single table, it takes the percentage of the whole subtotal with no cap.
	 */
	public double getMJGTotal4Disc(Order order, Discount d, int sign){
		long taxTable = getMJControl(d);
		if(taxTable!=0L){
			List<Orderitem> oil= order.orderitems;
			double total = 0;
			for(int i=0;i<oil.size();i++){
				Orderitem oi = oil.get(i);
				Department dp = DataSource.getDepartment(oi.department_id);
				if(match(dp,taxTable)){
					if(oi.checkStatus(Orderitem.PLU_NOT_DISCOUNTABLE)==false){
						total += oi.linetotal;
					}
				}    	
			}
			total = BeeScale.getValue(total*d.Amount/100);
			if(d.HALO>0){
				if(total>d.HALO){total = d.HALO;}
			}
			return total*sign;
		}else{
			double total = order.calcSubTotal();
			total  = BeeScale.getValue(total*d.Amount/100*sign);
			return total;
		}
	}

	public OrderFinancial(){

	}

	/**
	 * Returns the same amount as getTotal but leaves the stored total unchanged. It still sets
	 * employee, type and isPercent.
	 */
	public double calcTotal(Order order){
		Discount d = DataSource.getDiscount(payID);
		if(d==null){
			return 0d;
		}
		// Discounts are negative. A service charge is positive unless its recipient must be
		// verified.
		int sign = -1;
		try{
			if(employee_id==null){
				try{
					this.employee_id = ePOSApplication.employee.recordID;
					this.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if( d.ServiceCharge!=null && d.ServiceCharge){
				if(d.VerifyRecipientID==null || !d.VerifyRecipientID){
					sign = 1;
				}
				this.type = FINANCIAL_SERVICE_CHARGE;					
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// For a non-percent line, the stored total is returned as-is.
		Double totalx = total;
		if(d.Percent!=null && d.Percent==true ){    	
			double result = 0;
			isPercent = true;

			long taxTable = 0;

			try{
				d = DataSource.getDiscount(this.payID);
				taxTable = getMJControl(d);
			}catch(Exception e){

			}
			if(order.isSC(payID)){

				// For example, a subtotal of 50 with value 10 and sign -1 gives -5.
				result= BeeScale.getValue(order.getSubTotal4SC()* this.value*sign/100);	
			}else{
				if(taxTable==0){
					result = BeeScale.getValue(order.getSubTotal4Discount()* this.value*sign/100);	
				}else{
					// The helper is called with sign 1 so that its HALO cap compares positive
					// amounts, and the sign is applied afterwards. Its percentage comes from the
					// Discount's Amount rather than this.value.
					result = BeeScale.getValue(getMJGTotal4Disc(order, d,1)*sign);
				}    		
			}
			totalx = result;  
		}
		return totalx;
	}

	/**
	 * This is the same calculation as calcTotal, but a percent result overwrites total, so later
	 * reads of total see the recomputed amount.
	 */
	public double getTotal(Order order){
		Discount d = DataSource.getDiscount(payID);
		if(d==null){
			return 0d;
		}
		int sign = -1;
		try{
			if(employee_id==null){
				try{
					this.employee_id = ePOSApplication.employee.recordID;
					this.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if( d.ServiceCharge!=null && d.ServiceCharge){
				if(d.VerifyRecipientID==null || !d.VerifyRecipientID){
					sign = 1;
				}
				this.type = FINANCIAL_SERVICE_CHARGE;					
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		if(d.Percent!=null && d.Percent==true ){    	
			double result = 0;
			isPercent = true;

			long taxTable = 0;

			try{
				d = DataSource.getDiscount(this.payID);
				taxTable = getMJControl(d);
			}catch(Exception e){

			}
			if(order.isSC(payID)){

				result= BeeScale.getValue(order.getSubTotal4SC()* this.value*sign/100);	
			}else{
				if(taxTable==0){
					result = BeeScale.getValue(order.getSubTotal4Discount()* this.value*sign/100);	
				}else{
					result = BeeScale.getValue(getMJGTotal4Disc(order, d,1)*sign);
				}    		
			}


			total = result;  

		}

		return total;
	}
}
