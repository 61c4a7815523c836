/*
 * Builds a cashout report as a flat list of MultipleItem rows by running a fixed sequence of raw
 * SQL aggregate queries through ORMLite DAOs and appending title rows and name/qty/total rows to
 * the inherited datas list. genReport(filters) covers, in order: major group and department sales,
 * discounts, service charges, tax, tender media (optionally split by terminal), cash balance,
 * media declare, voids, media by employee, open checks, item volumes, statistics and function
 * counts. Every query is narrowed by shared fragments: the fixed range from getTimeWhere, a
 * terminal clause from getTermID and an employee clause from getWaiterSQL driven by the static
 * emp. Earlier sections feed later ones: cash sales and pay-in/out rows give the drawer figure,
 * and tender totals per pay ID are compared with declared media. An uncaught exception stops the
 * run, appends a "Report incomplete" title after what was built, and emp is cleared either way.
 */
package me.torvilix.epos.report;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.data.CashDeclare;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.MediaDeclareItem;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.activity.MultipleItem;

/**
 * Uses datas, lists, PRICEF, TERMID, getTermID, addLine and addBlank without declaring them; rows
 * are only appended to datas, so repeated genReport calls on one instance accumulate output.
 */
public class EODCakeReport extends EODReport {

	/**
	 * Static, so it is shared by every instance; when set, each query gets an employee clause and
	 * the report opens with that employee's name, and genReport(filters) resets it to null at the
	 * end, so it must be set again before every run.
	 */
	public static Employee emp;
	@Override
	public List<MultipleItem> genReport() {
		return datas;
	}
	/**
	 * When non-empty this title replaces the Z-No. line; it is printed after the major group query
	 * has run but before the Sales heading.
	 */
	public String shiftTitle ="";
	@Override
	public List<MultipleItem> genReport(HashMap<String,ReportFilter> filters) {
		TitleLabel tl;
		if(emp!=null){
			// Added before any query, so the employee header appears even when the first query
			// fails.
			tl = new TitleLabel(emp.FirstName+" "+emp.LastName+" id: "+emp.recordID,17,20);
			datas.add(new MultipleItem(1,1,tl));
		}
		try{
			Dao orderdao = DAO.getInstance().getDao(Order.class);
			

			// Sums quantity and line total plus the major group discount amount per major group
			// for closed orders, ascending by group id; for example lines of 10.00 and 5.00 with
			// discount amounts 2.00 and 0 give a group total of 17.00.
			String sql = "select majorgroup_id,majorgroup_name,sum(qty) as ttlqty,sum(linetotal+mjgDiscAmt) as ttlamt  "+
			" from orderitem,ordermain "+
			" where recordtime " + getTimeWhere() + 
			" AND orderitem.orderid = ordermain.id AND isclosed = 1 " +
			getTermID("closeByTermID") +
			getWaiterSQL("closeByStaffID")+ 
			" group by orderitem.majorgroup_id Order By orderitem.majorgroup_id ASC";
			// The DataType array maps result columns by position, so the casts below depend on
			// this order: Long, String, Double, Double.
			GenericRawResults<Object[]> rawResults =
			        orderdao.queryRaw(
			            sql,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.DOUBLE,DataType.DOUBLE}  );
			Iterator<Object[]> itx = rawResults.iterator();
			double total_amount =0;
			while(itx.hasNext()){
				Object[] result =itx.next();
				// Concatenating with "" turns a null group name into the text "null" rather than
				// throwing.
				NameQtyTotal nqt = new NameQtyTotal(result[1]+"",(Double)result[2],(Double)result[3]);
				lists.add(nqt);
				// The running sum of group totals becomes the Gross Sales line.
				total_amount+=(Double)result[3];
			}
			rawResults.close();
			
			// Exactly one of the shift title or the Z number is printed, and neither when the
			// title is empty and REPORT_SKIP_DATE_TIME is set.
			if(shiftTitle.length()>0){
				tl = new TitleLabel(shiftTitle,17,20);
				datas.add(new MultipleItem(1,1,tl));
			}else if(!ePOSApplication.REPORT_SKIP_DATE_TIME){
				tl = new TitleLabel("Z-No.:"+SPIDUtils.getInstance().getIDForTag("Z"),17,20);
				datas.add(new MultipleItem(1,1,tl));
			}
			
			tl = new TitleLabel(("Sales"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			tl = new TitleLabel(("Major Groups"),3,20);
			datas.add(new MultipleItem(1,1,tl));

			for(NameQtyTotal a : lists){
				// The int cast truncates fractional quantities, so 2.5 prints as 2.
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(a.name,""+(int)a.qty,PRICEF.format(a.total))));
			}

			addLine();

			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Gross Sales"),("") ,PRICEF.format(total_amount)  ) ));	

			addBlank();
			// Emptied so the department rows do not mix with the major group rows already printed.
			lists.clear();
			// Same aggregation as above but per department with the department discount amount,
			// largest amount first; the rows are collected into lists.
			sql = "select department_id,department_name,sum(qty) as ttlqty,sum(linetotal+deptDiscAmt) as ttlamt  "+
			" from orderitem,ordermain "+
			" where recordtime " + getTimeWhere() + 
			" AND orderitem.orderid = ordermain.id AND isclosed = 1 " +
			getTermID("closeByTermID") +
			getWaiterSQL("closeByStaffID")+ 
			" group by orderitem.department_id Order By ttlamt DESC";
			rawResults =
			        orderdao.queryRaw(
			            sql,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.DOUBLE,DataType.DOUBLE}  );
			itx = rawResults.iterator();
			while(itx.hasNext()){
				Object[] result =itx.next();
				NameQtyTotal nqt = new NameQtyTotal(result[1]+"",(Double)result[2],(Double)result[3]);
				lists.add(nqt);
			}
			rawResults.close();

			tl = new TitleLabel(("Discounts"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			// Payment-level discounts are non-tender orderpay rows other than pay ID 999, grouped
			// by pay ID and filtered on closetime.
			sql = "select payid, name,count(orderpay.id) as ttlqty,sum(orderpay.total) as linetotal " +
			" from orderpay,ordermain  where ordermain.id = orderpay.orderid AND closetime "+ getTimeWhere() +" AND isTender =0 AND payid != 999 AND isclosed = 1 "+ 
			getTermID("closeByTermID") +
			getWaiterSQL("closeByStaffID")+ 
			" group by payid" ;

			
			GenericRawResults<Object[]> rawResultsk =
			        orderdao.queryRaw(
			            sql,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE} );
			
			
			Iterator<Object[]> itxk = rawResultsk.iterator();
			// Reset because total_amount still holds gross sales; ttlqty starts here and is shared
			// by both discount queries.
			total_amount =0;
			long ttlqty =0;

			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
			String name = (String)resultk[1];
			name=name.toUpperCase();
			long payID = (Long)resultk[0];
			// The INTEGER DataType yields an Integer, so this cast unboxes it; a different column
			// type would throw ClassCastException.
			int qty =(int)resultk[2];
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(""+name, ""+qty, PRICEF.format(resultk[3]),"")));
			
			
			ttlqty += qty;
			total_amount+=(Double)resultk[3];
			}
			
			
			rawResultsk.close();
			// Item-level discounts (discid above 0 and not 999) are appended under the same
			// heading and into the same totals, so 3 payment discounts for 6.00 plus 2 item
			// discounts for 4.00 give TOTAL 5 and 10.00.
			sql = "select discid, discname,count(orderitem.id) as ttlqty,sum(discAmount) as linetotal from orderitem,ordermain "+
				  " where recordtime " + getTimeWhere() + " AND discid > 0  AND discid != 999  AND orderitem.orderid = ordermain.id AND isclosed = 1 " +
					getTermID("closeByTermID") +
					getWaiterSQL("closeByStaffID")+ 
			" group by discid";

			
			rawResultsk =
			        orderdao.queryRaw(
			            sql,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE} );
			
			itxk = rawResultsk.iterator();
			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
			String name = (String)resultk[1];
			long discid = (Long)resultk[0];
			int qty =(int)resultk[2];
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(""+name, ""+qty, PRICEF.format(resultk[3]),"")));
			ttlqty += qty;
			total_amount+=(Double)resultk[3];
			}
			rawResultsk.close();

			
			

			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("TOTAL :"),(""+ttlqty),PRICEF.format(total_amount),"")));	
			addBlank();
			tl = new TitleLabel(("Service Charges"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			 // Service charges are the non-tender orderpay rows with pay ID 999 or 900, filtered
			 // on ordertime rather than closetime.
			 sql = "select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal " +
			" from orderpay,ordermain "+
			" where ordertime " + getTimeWhere() + " AND isTender =0 AND (payid = 999 or payid = 900) " + 
			" AND orderpay.orderid = ordermain.id AND isclosed = 1 " +
			getTermID("closeByTermID") +
			getWaiterSQL("closeByStaffID")+ 
			" group by payid order by payid ASC ";
			rawResultsk =
			        orderdao.queryRaw(
			            sql,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE} );
			
			itxk = rawResultsk.iterator();
			// Reset so the service charge TOTAL does not include discounts.
			total_amount = 0;
			long saleqty =0;

			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
				
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(""+((String)resultk[1]).toUpperCase(), ""+resultk[2], PRICEF.format(resultk[3]),"")));
			
			saleqty += (int)resultk[2];
			total_amount+=(Double)resultk[3];
			
			}
			rawResultsk.close();

			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("TOTAL :"),(""+saleqty),PRICEF.format(total_amount),"")));	
			addBlank();
			tl = new TitleLabel(("Tax"),3,20);
			datas.add(new MultipleItem(1,1,tl));

			// Tax rows are grouped per tax id, counting ordertax rows and summing their totals.
			sql = "select taxid, name,count(ordertax.id) as ttlqty,sum(total) as total " +
			" from ordertax,ordermain "+
			" where ordertime " + getTimeWhere() + 
			" AND ordertax.orderid = ordermain.id AND isclosed = 1 " +
			getTermID("closeByTermID") +
			getWaiterSQL("closeByStaffID")+ 
			" group by taxid order by taxid ASC ";
			
			rawResultsk =
			        orderdao.queryRaw(
			            sql,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE} );
			
			itxk = rawResultsk.iterator();
			total_amount = 0;
			 saleqty =0;

			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
				
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(""+((String)resultk[1]).toUpperCase(), ""+resultk[2], PRICEF.format(resultk[3]),"")));
			
			saleqty += (int)resultk[2];
			total_amount+=(Double)resultk[3];
			
			}
			rawResultsk.close();

			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("TOTAL :"),(""+saleqty),PRICEF.format(total_amount),"")));	
			addBlank();

			
			
			tl = new TitleLabel(("Media Sales"),3,20);
			datas.add(new MultipleItem(1,1,tl));

			// Tender payments (isTender = 1) grouped by pay ID; these totals are the "actual" side
			// of the media declare section.
			sql = "select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal " +
			" from orderpay,ordermain  where ordertime " + getTimeWhere() + " AND isTender =1 " +
			" AND orderpay.orderid = ordermain.id AND isclosed = 1 " +
			getTermID("closeByTermID") +
			getWaiterSQL("closeByStaffID")+ 
			" group by payid";

			 rawResultsk =
			        orderdao.queryRaw(
					            sql
			            ,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE}  );
			// Maps pay ID to a CashDeclare holding the tendered total, looked up later for each
			// declared pay ID.
			HashMap<Long,CashDeclare> totalPayID = new HashMap<Long,CashDeclare>();
			itxk = rawResultsk.iterator();
			total_amount =0;
			saleqty =0;

			double cashsale =0;
			int cashqty =0;
			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
				String name = (String)resultk[1];
				name=name.toUpperCase();
				// A tender named change (in any case) is printed as CASH.
				if(name.equalsIgnoreCase("change"))
					name="CASH";
				long payID = (Long)resultk[0];
				int qty =(int)resultk[2];
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(""+name, ""+qty, PRICEF.format(resultk[3]),"")));
			// Pay ID 1 is treated as cash; its count and total become the Cash Taken line and the
			// start of the drawer figure.
			if(payID==1){
				cashqty +=((int)resultk[2]);
				cashsale +=((Double)resultk[3]);
			}
			saleqty += qty;
			total_amount+=(Double)resultk[3];
			CashDeclare bd = new CashDeclare();
			bd.payID=(Long)resultk[0];
			bd.name=(String)resultk[1];
			bd.total = (Double)resultk[3];
			totalPayID.put(new Long(bd.payID), bd);
			
			}
			rawResultsk.close();

			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("TOTAL :"),saleqty+"",PRICEF.format(total_amount),"")));	
			
			// Failures in the per-terminal breakdown are logged here so the rest of the report
			// still runs.
			try{
				// The breakdown is only attempted when TERMID is 0.
				if(TERMID==0){
					// An aggregate with no GROUP BY returns one row, so the loop leaves cnt
					// holding that single count.
					sql = "select count(DISTINCT closebytermid) as cnt from ordermain  where closetime " + getTimeWhere() +
					 getWaiterSQL("closeByStaffID")+ 
					" AND isclosed = 1 " ;
					
					 rawResultsk =
					        orderdao.queryRaw(
					            sql,
					            new DataType[] {DataType.LONG}  );
					long cnt =0;
					for(Object[] resultk : rawResultsk){
						cnt = (Long)resultk[0];
					}
					Log.e("REPORT","no of term "+cnt);
					// Printed only when more than one terminal closed orders in the range.
					if(cnt>1){
						addBlank();	
						datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(("Media By Terminal"),("") ,"" ,"")  ) );	
						addLine();
						sql = "select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal,closebytermid as tid " +
						" from orderpay,ordermain  where ordertime " + getTimeWhere() + " AND isTender =1 " +
						" AND orderpay.orderid = ordermain.id AND isclosed = 1 " +
								getTermID("closeByTermID") +
								getWaiterSQL("closeByStaffID")+ 
						" group by closebytermid,payid order by closebytermid,payid";

						 rawResultsk =
						        orderdao.queryRaw(
						            sql,
						            new DataType[] {DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE,DataType.INTEGER}  );
						totalPayID = new HashMap<Long,CashDeclare>(totalPayID);
						itxk = rawResultsk.iterator();
						
						// Starting at -1 makes the first row always emit a terminal header;
						// because rows are ordered by terminal, a header appears each time the id
						// changes, so terminals 1, 1, 2 give headers before the first and third
						// rows.
						int lasttid  =-1;
						while(itxk.hasNext()){
							Object[] resultk =itxk.next();
							Integer tid =(Integer)resultk[4];
							if(lasttid!=tid)
							{
								lasttid = tid;
								addBlank();
							datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Terminal : "+tid) ,("") ,"" ,"")  ) );	
							}
							
						String name = (String)resultk[1];
						name=name.toUpperCase();
						long payID = (Long)resultk[0];
						int qty =(int)resultk[2];
						
						if(name.equalsIgnoreCase("change"))
							name="CASH";
						datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(""+name, ""+qty, PRICEF.format(resultk[3]),"")));
						}
						rawResultsk.close();
					}
				}
			}catch(Exception ex){
				Log.e("REPORT","multiple term "+ex.getMessage());
			}
			addBlank();
			
			// The drawer figure starts from cash sales. For example, with cash sales 500, a 2021 row
			// of 100, a 2015 row of 200 and one other row of 50, the drawer shows 500 + 100 - 200 - 50 = 350.
			double cashtaken  = cashsale;
			// Float, pick-up and their counts stay 0 when no pay-in/out row with the matching pay
			// ID exists.
			double floatpaid  = 0;
			long floatCount = 0;
			long pickupCount = 0;
			double pickup = 0;
			tl = new TitleLabel(("Cash Balance"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			orderdao = DAO.getInstance().getDao(PayInOut.class);
			// Pay-ins and pay-outs per pay ID, filtered by terminal and by employeeID rather than
			// the order columns.
			sql = "select payid, name,count(id) as ttlqty,sum(total) as linetotal" +
			" from payinout  where ordertime " + getTimeWhere() + 
					getTermID("termID") +
					getWaiterSQL("employeeID")+ 
			" group by payid";

			rawResultsk =
			        orderdao.queryRaw(
			            sql,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.LONG,DataType.DOUBLE} );
			

			 itxk = rawResultsk.iterator();
			List<Object[]> arr = new ArrayList<Object[]>();
			while(itxk.hasNext()){
				Object[] resulti =itxk.next();
				// Pay ID 2021 is the float and 2015 the pick-up; any other pay ID is kept in arr
				// so it can be listed as a further deduction after those two lines.
				if((Long)resulti[0]==2021L){
					floatCount = (Long)resulti[2];
					floatpaid = (Double)resulti[3];
					cashtaken+=(Double)resulti[3];
				}else if((Long)resulti[0]==2015L){
					pickupCount = (Long)resulti[2];
					pickup = (Double)resulti[3];
					cashtaken-=(Double)resulti[3];
				}else{
					arr.add(resulti);
					cashtaken-=(Double)resulti[3];
				}
				
			}
			
			
			
			// The count and amount shown here are the cash sale figures.
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Cash Taken"),(""+cashqty),PRICEF.format(cashsale),"+")));
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Float Paid In"),(""+floatCount),PRICEF.format(floatpaid),"+")));
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Cash Pick-up"),(""+pickupCount),PRICEF.format(pickup),"-")));
			// Each other pay-in/out row prints its own name, count and amount with a "-" marker.
			for(int k=0;k<arr.size();k++){
				Object[] obj = arr.get(k);
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(""+obj[1],obj[2]+"",PRICEF.format(obj[3]),"-")));
				
			}
			
			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Cash In Drawer :"),"",PRICEF.format(cashtaken),"")));
			// Declared amounts per pay ID from the media declare tables, ascending by pay ID.
			sql = "select payid,name, sum(total) as ttlamt  " +
			" from mediadeclare,mediadeclareitem "+
			" where  recordtime " + getTimeWhere() + 
			" AND  mediadeclare.id = mediadeclareitem.mdid " +
			getTermID("termID") +
			getWaiterSQL("employeeID")+ 
			" group by payid  order by payid ASC";
			 rawResultsk =
			        orderdao.queryRaw(
			            sql,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.DOUBLE} );
			itxk = rawResultsk.iterator();
			
			// Keyed by pay ID; only pay IDs present here are listed in the Media Declare section.
			HashMap<Long,MediaDeclareItem> mdi = new HashMap<Long,MediaDeclareItem>();
			
			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
				MediaDeclareItem item = new MediaDeclareItem();
				item.payID =(Long)resultk[0];
				item.name = (String)resultk[1];
				item.total = (Double)resultk[2];
				mdi.put(new Long(item.payID), item);
			}
			
			addBlank();
			tl = new TitleLabel(("Media Declare"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			addBlank();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("") ,("Actual"),("Declared"),("Diff") )  ) );	

			// Sorted so methods print in ascending pay ID order; tender methods with sales but no
			// declaration are not shown.
			List<Long> an = new ArrayList<Long>(mdi.keySet());
			Collections.sort(an);
			double declareDiff=0;
			for(int i=0;i<an.size();i++){
				Long x = an.get(i);
				CashDeclare bd = totalPayID.get(x);
				// A declared method with no tender sales is compared against an actual of 0.
				if(bd==null){
					bd=new CashDeclare();
					bd.payID = x;
					bd.total=0.0;
				}
				// For cash the actual becomes the drawer figure, not cash sales; with a drawer of
				// 350.00 and 340.00 declared the difference is -10.00.
				if(bd.payID==1)//CASH
					bd.total = cashtaken;
				MediaDeclareItem by = mdi.get(x);
				if(by==null){
					by = new MediaDeclareItem();
					by.total=0.0;
				}
				double diff = 0;
				// Declared minus actual, so a positive value means more was declared than
				// recorded.
				diff = by.total - bd.total;
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(by.name, PRICEF.format(bd.total), PRICEF.format(by.total), PRICEF.format(diff))));
				// The Total line sums the per-method differences, so shortfalls and overages
				// offset each other.
				declareDiff+=(diff);
				
			}
			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Total") ,("") ,("") , PRICEF.format(declareDiff))));
			addBlank();
			tl = new TitleLabel(("Quick Void by Employee"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			addBlank();
			// Quick voids (voidtype 0) grouped by the employee who voided, named by voidbyname.
			String sqll  = "select voidbyname,name,sum(qty),sum(linetotal),voidtype,approvedbyname,voidreason from ordervoidlog " +
					" where voidtime "+getTimeWhere()+" AND voidtype = 0 "+
					getTermID("termID")+ getWaiterSQL("voidByID")+ 
					" group by voidByID order by voidByID";

			 rawResultsk =
			        orderdao.queryRaw(
			        		sqll
			            ,
			            new DataType[] {DataType.STRING,DataType.STRING,DataType.DOUBLE,DataType.DOUBLE,DataType.INTEGER,DataType.STRING,DataType.STRING}  );

			itxk = rawResultsk.iterator();
			total_amount =0;
			double total_qty =0;


			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
				total_amount+=(Double)resultk[3];
				total_qty+=(Double)resultk[2];
				double qty =(Double)resultk[2];
				double d = (Double)resultk[3];
				String voidByName = (String)resultk[0];
				String voidName = (String)resultk[1];
				// Quantity and amount are negated for printing, and intValue truncates toward
				// zero, so a stored quantity of 3 prints as -3.
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(voidByName, ""+new Double(qty*-1).intValue(), PRICEF.format(d*-1),"")));
			}

			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("TOTAL :"),(""+(new Double(total_qty).intValue()*-1)),PRICEF.format(total_amount*-1),"")));	
			addBlank();
			tl = new TitleLabel(("Reason Void by Employee"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			// Reason voids (voidtype 1) grouped by approver and reason; the approver's name heads
			// each group and voidreason names each row.
			sqll =  "select approvedbyname,name,sum(qty),sum(linetotal),voidtype,approvedbyname,voidreason from ordervoidlog " +
					" where voidtime "+getTimeWhere()+" AND voidtype = 1 "+
					getTermID("termID")+ getWaiterSQL("voidByID")+ 
					" group by approvedByID,voidreasonid order by approvedByID,voidreasonid";
					Log.e("VOIDVOID","void "+sqll);

			 rawResultsk =
			        orderdao.queryRaw(
			        		sqll
			            ,
			            new DataType[] {DataType.STRING,DataType.STRING,DataType.DOUBLE,DataType.DOUBLE,DataType.INTEGER,DataType.STRING,DataType.STRING}  );
			// Starting from "*" makes the first approver always get a header unless the name
			// itself is "*".
			String lastVg ="*";
			itxk = rawResultsk.iterator();
			total_amount =0;
			total_qty =0;


			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
				total_amount+=(Double)resultk[3];
				total_qty+=(Double)resultk[2];
				double qty =(Double)resultk[2];
				double d = (Double)resultk[3];
				String voidByName = (String)resultk[0];
				String  voidName = (String)resultk[6];
				// A header and blank line are emitted each time the approver name changes,
				// ignoring case.
				if(!lastVg.equalsIgnoreCase(voidByName)){
					addBlank();
					lastVg = voidByName;
					datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(lastVg, "","","")));					
				}

				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(voidName, ""+new Double(qty*-1).intValue(), PRICEF.format(d*-1),"")));
			}

			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("TOTAL :"),(""+(new Double(total_qty).intValue()*-1)),PRICEF.format(total_amount*-1),"")));	
			// Keeps the reason void total (not the quick void total); it and total_qty reappear
			// unnegated in the Functions section.
			double void_amount = total_amount;
			addBlank();
			tl = new TitleLabel(("Media By Employee"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			// Tender payments grouped by closing staff member and pay ID, labelled with the staff
			// name.
			sql = "select payid, orderpay.name,count(orderpay.id) as ttlqty,sum(orderpay.total) as linetotal,closebystaffname as staffname " +
			" from orderpay,ordermain  where orderpay.orderid = ordermain.id AND ordertime " + getTimeWhere() + " AND isTender =1 " +
			" AND isclosed = 1 " +
			getTermID("closeByTermID") +
			getWaiterSQL("closeBystaffid")+ 
			" group by closebystaffid,payid";

			 rawResultsk =
			        orderdao.queryRaw(
					            sql
			            ,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE,DataType.STRING}  );
			
			itxk = rawResultsk.iterator();
			total_amount =0;
			saleqty =0;
			String lastEmp = "";
			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
				String name = (String)resultk[1];
				name=name.toUpperCase();
				String staffName = (String)resultk[4];
				// A new staff title is printed each time the name differs from the previous row,
				// ignoring case.
				if(!staffName.equalsIgnoreCase(lastEmp)){
					tl = new TitleLabel(staffName,3,23);
					datas.add(new MultipleItem(1,1,tl));
					lastEmp = staffName;
				}
				int qty =(int)resultk[2];
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(""+name, ""+qty, PRICEF.format(resultk[3]),"")));
			saleqty += qty;
			total_amount+=(Double)resultk[3];
			}
			rawResultsk.close();

			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("TOTAL :"),saleqty+"",PRICEF.format(total_amount),"")));	
			
			
			
			addBlank();
			tl = new TitleLabel(("Still Opened Checks"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			
 // Open checks (isclosed = 0) started in the range; each check prints a staff/table line and then
 // its order id with a quantity of 1 and its order total.
 sql = "select ordermain.id,ordermain.ordertotal as linetotal,startbystaffid,startbystaffname as staffname ,tableID,tabName  " +
			" from ordermain  where starttime " + getTimeWhere() + " AND isclosed = 0" +
			getWaiterSQL("startbystaffid")+ 
			getTermID("startByTermID");

			
			rawResultsk =
			        orderdao.queryRaw(
			            sql,
			            new DataType[] {DataType.LONG,DataType.DOUBLE,DataType.LONG,DataType.STRING,DataType.STRING,DataType.STRING}  );
			// A failure while reading rows is printed and skipped, and the finally block still
			// closes the results.
			try{
			for(Object[] resultk:rawResultsk){
				String tabName = (String)resultk[4];
				String areaName = (String)resultk[5];
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(resultk[2].toString()+" "+resultk[3].toString()+(tabName!=null?" T"+tabName:"")+(areaName!=null?" T"+areaName:""), "","","")));
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(resultk[0].toString(), "1", PRICEF.format(resultk[1]),"")));
			}
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}finally{
			rawResultsk.close();
			}
			addBlank();
			tl = new TitleLabel(("Sales By Volume"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			// Sums quantity and amount per item across all order items in the range, most sold
			// first, without the closed, terminal or employee filters.
			sql = "select ItemID,name,sum(qty) as ttlqty,sum(linetotal+deptDiscAmt) as linetotal " +
			" from orderitem  where recordtime " + getTimeWhere() + 
			"group by ItemID Order By ttlqty DESC";
			total_amount=0;
			long total_ttlqty = 0;
			// If this query fails the Total line still prints with whatever was summed before the
			// failure.
			try{

			 rawResultsk =
			        orderdao.queryRaw(
			            sql,
			            new DataType[] {DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE}  );

			itxk = rawResultsk.iterator();
			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(""+resultk[1], ""+resultk[2], PRICEF.format(resultk[3]),"")));
				total_ttlqty += ((int)resultk[2]);
				total_amount+=(Double)resultk[3];
			}
			rawResultsk.close();
			
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			addLine();
			// Uses the three-argument label form, as the Gross Sales line does.
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Total"),total_ttlqty+"",PRICEF.format(total_amount))));	
			addBlank();
			addBlank();
			tl = new TitleLabel(("Statistics"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			// Switches back to the Order DAO after the PayInOut DAO was used for the sections
			// above.
			orderdao = DAO.getInstance().getDao(Order.class);
			// The average turn time divides each check's seconds by 3600 in SQLite integer
			// arithmetic before averaging, so checks shorter than an hour add 0. With no closed
			// checks (or no guests) the averages come back null and are printed as 0.
			sql  = "select sum(ordertotal)/count(id) as avg ,sum((strftime('%s',closetime) - strftime('%s',starttime))/3600)/count(id) as avgtime , sum(ordertotal)/sum(guests) as avgg  "+
			" from ordermain  where closetime " + getTimeWhere() +
			getTermID("closeByTermID") +
			getWaiterSQL("closeBystaffID")+ 
			" AND isclosed =1 ";
			

			rawResultsk =
			        orderdao.queryRaw(
				            sql
				            ,
				            new DataType[] {DataType.DOUBLE,DataType.DOUBLE,DataType.DOUBLE}  );
			
			itxk = rawResultsk.iterator();
			double avgCheck=0;
			double avggast=0;
			double avgtt=0;
			// The single aggregate row overwrites the zero defaults; a null column leaves 0.
			while(itxk.hasNext()){
				Object[] resultk =itxk.next();
				avgCheck = resultk[0] == null ? 0 : (Double)resultk[0];
				avgtt= resultk[1] == null ? 0 : (Double)resultk[1];
				avggast= resultk[2] == null ? 0 : (Double)resultk[2];
			}

			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Avrg Chk"),("") ,PRICEF.format(avgCheck),"")));	
			// Average cover is total sales divided by total guests, not by check count.
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Avrg Cover"),("") ,PRICEF.format(avggast),"")));	
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Avrg Trn time"),("") ,PRICEF.format(avgtt),"")));	
			addBlank();
			tl = new TitleLabel(("Functions"),3,20);
			datas.add(new MultipleItem(1,1,tl));
			
			// Function log rows per function id, filtered by terminal only, with no employee
			// clause.
			sql = "select functionid, name,count(id) as ttlqty,sum(total) as linetotal from functionlog  where recordtime "+getTimeWhere() +  getTermID("termID") + " group by functionid";

			rawResultsk =
			        orderdao.queryRaw(
				            sql
				            ,
				            new DataType[] {DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE}
			            );
			for(Object[] resultk :rawResultsk){
				double d = (Double)resultk[3];
				// A function whose amounts sum to 0 prints an empty amount instead of 0.00.
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(""+resultk[1], ""+resultk[2], d!=0?PRICEF.format(d):"","")));
			}
			// The Void line reuses the reason void quantity and amount without negation, printing
			// 0.00 when the amount is zero.
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(("Void"),(""+(new Double(total_qty).intValue())),void_amount!=0?PRICEF.format(void_amount):"0.00","")));	
			
			rawResultsk.close();
			addBlank();
		}catch(Exception ex)
		{
			// Logs the failure and marks the output so a partial report is not mistaken for a
			// complete one; the rows built so far are kept.
			Log.e("REPORT","cashout report "+ex.getMessage(), ex);
			datas.add(new MultipleItem(1,1,new TitleLabel("Report incomplete",3,20)));
		}
		// Cleared so a later run without setting emp covers all staff again.
		emp=null;
		return datas;
	}

	@Override
	public String getWaiterSQL(String column){
		if(emp==null)
			return "";
		else
			return " AND "+column+" = "+emp.recordID;
	}
	@Override
	public List<String> drawReport(List<MultipleItem> datas) {
		setReportData(datas);
		return drawReport();
	}


	@Override
	public String getName() {
		return "Cashout Report";
	}

	
	@Override
	public String getTimeWhere() {
		return " BETWEEN '1900-01-01 00:00:00' AND '2050-01-01 00:00:00'";
	}

	
}
