/*
 * Builds a cashout report as a list of MultipleItem rows. It runs a chain of raw SQL aggregate
 * queries through ORMLite DAOs and appends titled sections: terminals, major group sales,
 * discounts, service charges, tax, media, cash balance, media declare, voids, media by employee,
 * open checks, statistics and functions. Earlier sections feed later ones: the cash media total
 * seeds the cash in drawer, which becomes the cash actual in Media Declare, and payment void
 * totals become the Void line under Functions. The static emp field, when set, adds a staff filter
 * to most queries through getWaiterSQL. genReport clears it on return, so it must be set again
 * before each run.
 */
package me.torvilix.epos.report;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.data.CashDeclare;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.MediaDeclareItem;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.activity.MultipleItem;

/**
 * Rows go into the inherited datas list. The inherited lists buffer holds major group totals only
 * between the gross and net passes of the Sales section.
 */
public class EODReport extends BaseReport {

	/**
	 * When non-empty, this is printed as a title in place of the Z-No. line. It defaults to empty,
	 * so the Z number line is printed unless ePOSApplication.REPORT_SKIP_DATE_TIME is set.
	 */
	public String shiftTitle = "";
	/**
	 * Static, so it is shared by every instance. The parameterised genReport sets it back to null
	 * before returning, even after a swallowed exception, so one assignment filters exactly one
	 * report run.
	 */
	public static Employee emp = null;


	/**
	 * Returns datas as it currently stands, without running any queries.
	 */
	public List<MultipleItem> genReport() {

		return datas;
	}
	
	/**
	 * Returns an SQL fragment on orderpay.type. True keeps only service charge and tips rows;
	 * false excludes both. The Discounts section uses false and the Service Charges section uses
	 * true, so non-tender payment rows are split between them without overlap.
	 */
	private String isOrNotCharge(boolean includeOrNot) {
		if(includeOrNot) {
			return " AND (orderpay.type = "+OrderFinancial.FINANCIAL_SERVICE_CHARGE+" OR orderpay.type = "+OrderFinancial.FINANCIAL_TIPS+") ";
		}else {
			return " AND (orderpay.type != "+OrderFinancial.FINANCIAL_SERVICE_CHARGE+" AND orderpay.type != "+OrderFinancial.FINANCIAL_TIPS+") ";
		}
	}

	@Override
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> filter) {
		super.genReport(filter);
		
		try {
			// With EODGSDISC false, the sales query adds mjgDiscAmt back onto each line total.
			// With the default true, line totals are used as stored.
			boolean gsBack = SettingUtils.getInstance().getSetting("EODGSDISC", true);
			Dao orderDao = DAO.getInstance().getDao(Order.class);
			// Starts as the current terminal id. When TERMID is 0, it is rebuilt as a
			// comma-separated list of the distinct terminals that closed orders in the time range;
			// terminals 1 and 3 give "1,3". tids is only used to decide whether a comma is needed.
			String tlist = ""+ePOSApplication.termID;
			Log.e("RPT", "TERMID "+TERMID);
			if(TERMID==0) {
				Log.e("RPT", "TERMID zero "+(TERMID == 0));
				tlist = "";
				// This terminal lookup has no staff filter.
				String stringt = "select DISTINCT closebytermid from ordermain  where closetime "+getTimeWhere()+" AND isclosed = 1 ORDER BY closebytermid ASC";
				GenericRawResults<Object[]> tresults = orderDao.queryRaw(stringt,
						new DataType[]{DataType.LONG
						});
				List<Long> tids = new ArrayList<Long>();
				for (Object[] columns : tresults) {
					long tid = (long) columns[0];
					tlist = tlist + (tids.size()==0 ? "" : ",")+tid;
					tids.add(tid);
				}
			}
			
			
			datas.add(new MultipleItem(1, 1,
					new TitleLabel("Term(s) Reported: " + tlist, 17, 20)));
			if(emp!= null){
				datas.add(new MultipleItem(1, 1, new TitleLabel(emp.FirstName+" "+emp.LastName+" id: "+emp.recordID, 17, 20)));
			}

			String sqlcmd = "";
			// The net amount strips VAT from a VAT-inclusive amount as amt - amt*vat/(100+vat).
			// For amt 120 and vat 20 that is 120 - 2400/120 = 100.
			if(!gsBack) {
				sqlcmd = "select majorgroup_id,majorgroup_name,sum(qty) as ttlqty,sum(linetotal+mjgDiscAmt) as ttlamt "+
						",sum((linetotal+mjgDiscAmt)- (linetotal+mjgDiscAmt)*vat/(100+vat)) as netamt "+
						" from orderitem,ordermain  where recordtime "+getTimeWhere()+" AND orderitem.orderid = ordermain.id AND isclosed = 1 "+getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by orderitem.majorgroup_id Order By orderitem.majorgroup_id ASC";
			}else {
				sqlcmd = "select majorgroup_id,majorgroup_name,sum(qty) as ttlqty,sum(linetotal) as ttlamt "+
						",sum(linetotal- linetotal*vat/(100+vat)) as netamt  "+
						" from orderitem,ordermain  where recordtime "+getTimeWhere()+" AND orderitem.orderid = ordermain.id AND isclosed = 1 "+getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by orderitem.majorgroup_id Order By orderitem.majorgroup_id ASC";
			}
			// The DataType array must match the select list in order: group id, name, quantity,
			// gross and net. Each row's Object[] is cast by that position.
			GenericRawResults<Object[]> results = orderDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.DOUBLE,DataType.DOUBLE,DataType.DOUBLE
					});
			double nQty = 0;
			double nAmount = 0;
			double nTaxtable = 0;
			// Each group row is kept in lists because it is printed twice, once with gross and
			// once with net amounts. The running sums give the Gross Sales and Net Sales lines.
			for(Object[] t: results) {
				String name = t[1] + "";
				double qty = (double) t[2];
				double amt = (double) t[3];
				double nAmt = (double) t[4];
				NameQtyTotal nt = new NameQtyTotal(name,qty, amt,nAmt) ;
				lists.add(nt);
				nQty = nQty + ((double) t[2]);
				nAmount = nAmount + ((double) t[3]);
				nTaxtable = nTaxtable + ((double) t[4]);
			}
			results.close();

			if(shiftTitle.length()> 0) {
				datas.add(new MultipleItem(1, 1, new TitleLabel(shiftTitle, 17,20)));
			} else {
				if(!ePOSApplication.REPORT_SKIP_DATE_TIME) {
					datas.add(new MultipleItem(1, 1, new TitleLabel("Z-No.:"+SPIDUtils.getInstance().getIDForTag("Z") , 17,20)));
				}
			}


			datas.add(new MultipleItem(1,1, new TitleLabel("Sales",3,20)));
			datas.add(new MultipleItem(1,1, new TitleLabel("Major Groups",3,20)));

			for(NameQtyTotal predom : lists){
				// Casting the summed quantity to int truncates for display, so 2.5 prints as "2".
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(predom.name,""+(int)predom.qty,PRICEF.format(predom.total))));
			}

			addLine();
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Gross Sales", "",PRICEF.format(nAmount))));
			addBlank();

			for(NameQtyTotal predom : lists){
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(predom.name,""+(int)predom.qty,PRICEF.format(predom.net))));

			}

			addLine();
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Net Sales", "",PRICEF.format(nTaxtable))));
			addBlank();

			// Cleared so the buffer is empty for any later use.
			lists.clear();


			datas.add(new MultipleItem(1,1, new TitleLabel("Discounts",3,20)));
			//payment
			sqlcmd = "select payid, name,count(orderpay.id) as ttlqty,sum(orderpay.total) as linetotal from orderpay,ordermain  " +
					"where ordermain.id = orderpay.orderid AND closetime "+getTimeWhere()+" AND isTender =0 AND isclosed = 1 "+isOrNotCharge(false)+getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by payid";
			// Discounts are non-tender orderpay rows (isTender = 0) other than service charges and
			// tips, counted and summed per payid over closed orders filtered by close time.
			results = orderDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.INTEGER,DataType.DOUBLE
							} );
			long payqty = 0;
			double payamt = 0;
			for(Object[] t: results) {
				// A null name throws here. The outer catch then ends the report with only the rows
				// added so far.
				String name = ((String) t[1]).toUpperCase();
				long mid = (long)t[0];
				int qty = (int) t[2];
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(""+name,""+qty,PRICEF.format(t[3]),"")));
				payqty = payqty + qty;
				payamt = payamt+((double) t[3]);
			}
			results.close();
			addLine();
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("TOTAL :", ""+(int)payqty,PRICEF.format(payamt),"")));

			datas.add(new MultipleItem(1,1, new TitleLabel("Item Discounts",3,20)));

			// Only order items with a non-zero discAmount are counted, grouped by major group.
			sqlcmd = "select majorgroup_id,majorgroup_name,sum(qty) as ttlqty,sum(discAmount) as ttlamt "+
					"   from orderitem,ordermain  where recordtime "+getTimeWhere()+" AND orderitem.orderid = ordermain.id AND isclosed = 1  AND orderitem.discamount != 0"+getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by orderitem.majorgroup_id Order By orderitem.majorgroup_id ASC";
			double dQty = 0;
			double dAmount = 0;
			results = orderDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.INTEGER,DataType.DOUBLE
					});
			for(Object[] t: results) {
				String name = ((String) t[1]).toUpperCase();
				int qty = (int) t[2];
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(""+name,""+qty,PRICEF.format(t[3]),"")));
				dQty = dQty + qty;
				dAmount = dAmount+((double) t[3]);
			}
			results.close();
			addLine();
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("TTL Item Disc :", ""+(int)dQty,PRICEF.format(dAmount),"")));
			addBlank();

			datas.add(new MultipleItem(1,1, new TitleLabel("Service Charges",3,20)));
			//payment
			sqlcmd = "select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal from orderpay,ordermain  " +
					"where ordertime "+getTimeWhere()+" AND isTender =0 "+isOrNotCharge(true)+" AND orderpay.orderid = ordermain.id AND isclosed = 1 "+getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by payid order by payid ASC ";
			// Service charge and tip rows are selected with isOrNotCharge(true). This query
			// filters by order time, whereas Discounts filters by close time.
			results = orderDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.INTEGER,DataType.DOUBLE
							} );
			long ttlpay = 0;
			double ttlpayamt = 0;
			for(Object[] t: results) {
				String name = ((String) t[1]).toUpperCase();
				long mid = (long)t[0];
				int qty = (int) t[2];
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(""+name,""+qty,PRICEF.format(t[3]),"")));
				ttlpay = ttlpay + qty;
				ttlpayamt = ttlpayamt + ((double) t[3]);
			}

			results.close();

			addLine();
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("TOTAL :", ""+(int)ttlpay,PRICEF.format(ttlpayamt),"")));
			addBlank();


			//tax
			sqlcmd = "select taxid, name,count(ordertax.id) as ttlqty,sum(total) as total from ordertax,ordermain  " +
					"where ordertime "+getTimeWhere()+" AND ordertax.orderid = ordermain.id AND isclosed = 1 "+getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by taxid order by taxid ASC ";
			results = orderDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.INTEGER,DataType.DOUBLE
							} );
			long ttlttl = 0;
			double ttlttlamt = 0;
			// The Tax title is added only when the first tax row arrives. With no tax rows the
			// title is skipped, but the TOTAL line below is still printed.
			boolean titleDrawTax = false;
			for(Object[] t: results) {
				String name = ((String) t[1]).toUpperCase();
				long mid = (long)t[0];
				int qty = (int) t[2];
				if(!titleDrawTax) {
					datas.add(new MultipleItem(1, 1, new TitleLabel("Tax", 3, 20)));
					titleDrawTax = true;
				}
				datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("" + name, "" + qty, PRICEF.format(t[3]), "")));
				ttlttl = ttlttl + qty;
				ttlttlamt = ttlttlamt + ((double) t[3]);
			}

			results.close();
			addLine();
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("TOTAL :", "" + (int) ttlttl, PRICEF.format(ttlttlamt), "")));
			addBlank();

			
			//media
			datas.add(new MultipleItem(1,1, new TitleLabel("Media Sales",3,20)));
			//cash refunds, taken off the cash count below
			sqlcmd = "select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal from orderpay,ordermain  " +
					"where ordertime "+getTimeWhere()+" AND isTender =1 AND orderpay.orderid = ordermain.id AND isclosed = 1 AND payid = 1 "+
					"AND total < 0 "+getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by payid";
			// Counts cash tender rows (payid 1) with a negative total. Only the count is used. It
			// is subtracted from the displayed cash quantity so refunds are not counted as cash
			// transactions; cash amounts still include the refunds.
			results = orderDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.INTEGER,DataType.DOUBLE
							} );
			int cashcount = 0;
			for(Object[] t: results) {
				cashcount = cashcount + ((int) t[2]);
			}
			Log.e("REPP",sqlcmd+" "+cashcount);
			results.close();

			sqlcmd = "select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal from orderpay,ordermain  " +
					"where ordertime "+getTimeWhere()+" AND isTender =1 AND orderpay.orderid = ordermain.id AND isclosed = 1 "+getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by payid";
			Log.e("REPP",sqlcmd);
			results = orderDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.INTEGER,DataType.DOUBLE
							} );
			long ttlmid = 0;
			double ttlme = 0;
			double declCashTotal = 0;
			int cashTakenQty = 0;
			
			// Maps payid to that medium's taken total so Media Declare can compare declared
			// amounts against it.
			HashMap<Long, CashDeclare> cashDeclares = new HashMap<>();
			for(Object[] t: results) {
				String name = ((String) t[1]).toUpperCase();
				long mid = (long)t[0];
				if(mid == 1)
					name = "CASH";
				int qty = (int) t[2];
				// For 10 cash rows of which 2 are refunds, the cash line shows 8 while its amount
				// is the net sum of all 10.
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(""+name,""+(mid == 1 ? qty - cashcount : qty),PRICEF.format(t[3]),"")));
				if(mid == 1){
					cashTakenQty = cashTakenQty +  ((int) t[2]);
					declCashTotal = declCashTotal+((double) t[3]);
				}
				ttlmid = ttlmid + qty;
				ttlme = ttlme+((double) t[3]);
				CashDeclare cd = new CashDeclare();
				cd.payID = (long)t[0];
				cd.name = (String) t[1];
				cd.total = (double) t[3];
				cashDeclares.put(new Long(cd.payID), cd);
			}
			// Applied once after the loop because cashcount covers every cash refund in the range.
			cashTakenQty = cashTakenQty - cashcount;
			results.close();

			addLine();
			// The grand total quantity gets the same refund deduction as the cash line.
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("TOTAL :", ""+(int)(ttlmid - cashcount),PRICEF.format(ttlme),"")));


			// The per-terminal breakdown appears only when all terminals are reported and more
			// than one terminal closed orders in the range.
			if(TERMID==0) {
				try {
					GenericRawResults<Object[]> tres = orderDao.queryRaw("select count(DISTINCT closebytermid) as cnt from ordermain  where closetime "+getTimeWhere()+getWaiterSQL("closeByStaffID")+" AND isclosed = 1 ",
							new DataType[]{DataType.LONG
							});
					long cnt = 0;
					for (Object[] columns : tres) {
						cnt = (long) columns[0];
					}
					Log.e("REPORT","no of term "+cnt);
					if(cnt>1) {
						addBlank();
						datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Media By Terminal","", "","")));
						addLine();
						sqlcmd = "select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal ,closebytermid as tid from orderpay,ordermain  " +
								"where ordertime "+getTimeWhere()+" AND isTender =1 AND orderpay.orderid = ordermain.id AND isclosed = 1 " +
								"and payid =1 "+
								"and total < 0"+
								getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by closebytermid,payid order by closebytermid,payid";
						results = orderDao.queryRaw(sqlcmd,
								new DataType[]{DataType.LONG,
								DataType.STRING,DataType.INTEGER,DataType.DOUBLE,DataType.INTEGER
										} );
						
						
						sqlcmd = "select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal ,closebytermid as tid from orderpay,ordermain  " +
								"where ordertime "+getTimeWhere()+" AND isTender =1 AND orderpay.orderid = ordermain.id AND isclosed = 1 "+getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by closebytermid,payid order by closebytermid,payid";
						// Rows are ordered by terminal and then payid, so each terminal's media
						// rows are contiguous under one header. The counts here are not reduced by
						// refunds.
						results = orderDao.queryRaw(sqlcmd,
								new DataType[]{DataType.LONG,
								DataType.STRING,DataType.INTEGER,DataType.DOUBLE,DataType.INTEGER
								} );
						// Starting at -1 makes the first row print a Terminal header. After that,
						// a header is added each time the terminal id changes.
						int lTid = -1;
						for(Object[] t: results) {
	
							Integer tid = (Integer) t[4];
							if(lTid != tid) {
								lTid=tid;
								addBlank();
								datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Terminal : "+tid,"", "","")));
							}
							String name = ((String) t[1]).toUpperCase();
							long mid = (long)t[0];
							if(mid == 1)
								name = "CASH";
							int qty = (int) t[2];
							datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(""+name,""+qty,PRICEF.format(t[3]),"")));
							
						}
						results.close();
					}
				} catch (Exception e) {
					// A failure in the breakdown is logged and swallowed so the remaining sections
					// are still built.
					Log.e("REPORT","multiple term "+e.getMessage());
				}
			}
			
			
			//cash
			
			addBlank();
			
			datas.add(new MultipleItem(1,1, new TitleLabel("Cash Balance",3,20)));
			Dao payDao = DAO.getInstance().getDao(PayInOut.class);
			// Sums pay-in/out records per payid. These tables use termID and employeeID columns,
			// so those names are passed to the filter helpers.
			sqlcmd = "select payid, name,count(id) as ttlqty,sum(total) as linetotal from payinout  " +
					"where ordertime "+getTimeWhere()+getTermID("termID")+getWaiterSQL("employeeID")+" group by payid";
			Iterable<Object[]>  results2 = payDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.LONG,DataType.DOUBLE
							} );
			long floatQty = 0;
			long cashPickupQty = 0;
			double floatTotal = 0;
			double cashPickupTotal = 0;
			// Starts from the net cash media total. Float rows (payid 2021) are added; pick-up
			// rows (payid 2015) and every other pay-in/out group are subtracted. For cash 500,
			// float 100, pick-up 200 and another group of 30, the result is 370.
			double ttlCashup = declCashTotal;
			List<Object[]> otherCash = new ArrayList<>();
			for(Object[] t: results2) {
				long mid = (long)t[0];
				if(mid == 2021) {
					// Assignment rather than addition is enough because the query groups by payid,
					// giving at most one row per id.
					floatQty = (long) t[2];
					floatTotal = ((double) t[3]);
					ttlCashup = ttlCashup + floatTotal;
				}else if(mid == 2015) {
					cashPickupQty = (long) t[2];
					cashPickupTotal = ((double) t[3]);
					ttlCashup = ttlCashup - cashPickupTotal;
				}else {
					otherCash.add(t);
					ttlCashup = ttlCashup - ((double) t[3]);
				}
				
			}
			// The sign column marks how each line affects Cash In Drawer: "+" adds, "-" subtracts.
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Cash Taken",""+cashTakenQty,PRICEF.format(declCashTotal),"+")));
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Float Paid In",""+floatQty,PRICEF.format(floatTotal),"+")));
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Cash Pick-up",""+cashPickupQty,PRICEF.format(cashPickupTotal),"-")));
			for(int i=0; i< otherCash.size(); i++) {
				Object[] t= otherCash.get(i);
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(""+t[1],""+t[2],PRICEF.format(t[3]),"-")));
			}
			addLine();

			
			
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Cash In Drawer :","", PRICEF.format(ttlCashup),"")));
			
			// Sums declared amounts per payid from the media declaration header and item tables,
			// using the same terminal and employee filters as the pay-in/out query.
			sqlcmd = "select payid,name, sum(total) as ttlamt "+
					" from mediadeclare,mediadeclareitem  where  recordtime "+getTimeWhere()+" AND "+
					" mediadeclare.id = mediadeclareitem.mdid "+getTermID("termID")+getWaiterSQL("employeeID")+
					" group by payid  order by payid ASC";
			Iterable<Object[]>  results4 = payDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.DOUBLE
							} );
			HashMap<Long,MediaDeclareItem> mediaDeclares = new HashMap<>();
			for(Object[] t: results4) {
				MediaDeclareItem cd = new MediaDeclareItem();
				cd.payID = (long)t[0];
				cd.name = (String) t[1];
				cd.total = (double) t[2];
				mediaDeclares.put(new Long(cd.payID), cd);
			}
			
			
			addBlank();
			datas.add(new MultipleItem(1,1, new TitleLabel("Media Declare",3,20)));
			addBlank();
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("","Actual", "Declared","Diff")));
			
			// Only media that have a declaration are listed. Keys are sorted so rows print in
			// payid order.
			Set<Long> keyset = mediaDeclares.keySet();
	        List<Long> listOfKeys = new ArrayList<Long>(keyset);
	        Collections.sort(listOfKeys);
	        double ffTotal = 0;
	        for(int i=0 ;i< listOfKeys.size(); i++) {
	        	Long k = listOfKeys.get(i);
	        	CashDeclare llisttt = cashDeclares.get(k);
	        	// A declared medium with no taken rows in the range compares against an actual of
	        	// 0.
	        	if(llisttt == null) {
	        		llisttt = new CashDeclare();
	        		llisttt.payID = k;
	        		llisttt.total = 0.0;
	        	}
	        	// For cash, the actual is the computed cash in drawer rather than cash sales, so
	        	// float, pick-ups and other payments out are accounted for.
	        	if(llisttt.payID == 1)
	        		llisttt.total = ttlCashup;
	        	
	        	MediaDeclareItem mdClare = mediaDeclares.get(k);
	        	if(mdClare == null) {
	        		mdClare = new MediaDeclareItem();
	        		mdClare.total = 0.0;
	        		
	        	}
	        	// Declared minus actual: declaring 380 against an actual of 370 gives +10. The
	        	// Total line sums these differences.
	        	double diff = mdClare.total - llisttt.total;
	        	datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(mdClare.name,PRICEF.format(llisttt.total), PRICEF.format(mdClare.total),PRICEF.format(diff))));
	        	ffTotal = ffTotal + diff;
	        }
	        
			addLine();
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Total", "","", PRICEF.format(ffTotal))));
			
			
			
			addBlank();
			datas.add(new MultipleItem(1,1, new TitleLabel("Quick Void by Employee",3,20)));

			addBlank();
			// Quick voids are void type 0 rows, grouped per voiding employee and labelled with
			// voidbyname.
			sqlcmd = "select voidbyname,name,sum(qty),sum(linetotal),voidtype,approvedbyname,voidreason from ordervoidlog  " +
					"where voidtime "+getTimeWhere()+" AND voidtype = 0 "+getTermID("termID")+getWaiterSQL("voidByID")+
					" group by voidByID order by voidByID";

			Iterable<Object[]>  results7 = payDao.queryRaw(sqlcmd,
					new DataType[]{DataType.STRING,
					DataType.STRING,DataType.DOUBLE,DataType.DOUBLE,DataType.INTEGER,DataType.STRING,DataType.STRING
							} );

			double ddAmount = 0;
			double ddQty = 0;
			for(Object[] t: results7) {
				ddAmount = ddAmount + ((double) t[3]);
				ddQty = ddQty + ((double) t[2]);
				double _amount =(double) t[3];
				double _qty =(double) t[2];
				String approvebyid = (String) t[0];
				String _itemName =(String) t[1];
				// Quantity and amount are shown negated. The int cast happens before the negation,
				// so a quantity of 2.7 prints as -2.
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(approvebyid,""+(int)_qty*-1,PRICEF.format(_amount*-1),"")));

			}
			addLine();
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("TOTAL :", ""+(int)ddQty*-1,PRICEF.format(ddAmount*-1),"")));
			addBlank();


			//void
			datas.add(new MultipleItem(1,1, new TitleLabel("Reason Void by Employee",3,20)));

			// Reason voids are void type 1 rows, grouped by approver and reason. Each row is
			// labelled with its void reason under an approver header.
			sqlcmd = "select approvedbyname,name,sum(qty),sum(linetotal),voidtype,approvedbyname,voidreason from ordervoidlog  " +
					"where voidtime "+getTimeWhere()+" AND voidtype = 1 "+getTermID("termID")+getWaiterSQL("voidByID")+" group by approvedByID,voidreasonid order by approvedByID,voidreasonid";
			Log.e("VOIDVOID","void "+sqlcmd);
			results7 = payDao.queryRaw(sqlcmd,
					new DataType[]{DataType.STRING,
					DataType.STRING,DataType.DOUBLE,DataType.DOUBLE,DataType.INTEGER,DataType.STRING,DataType.STRING
							} );

			ddAmount = 0;
			ddQty = 0;
			// "*" starts as the last-seen approver so the first row always gets a header.
			// Comparison ignores case.
			String lAppId = "*";
			for(Object[] t: results7) {
				ddAmount = ddAmount + ((double) t[3]);
				ddQty = ddQty + ((double) t[2]);
				double _amount =(double) t[3];
				double _qty =(double) t[2];
				String approvebyid = (String) t[0];
				String _itemName =(String) t[1];
				String reason = (String) t[6];
				//Give the blank line if lAppId is not the same as approvebyid
				if(!lAppId.equalsIgnoreCase(approvebyid)){
					addBlank();
					datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(approvebyid,"","","")));
					lAppId = approvebyid;
				}
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(reason,""+(int)_qty*-1,PRICEF.format(_amount*-1),"")));

			}
			addLine();
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("TOTAL :", ""+(int)ddQty*-1,PRICEF.format(ddAmount*-1),"")));
			
			
			//payment void
			sqlcmd = "select approvedbyname,name,count(orderid),sum(total),voidtype,approvedbyname,voidreason from orderpayvoidlog  " +
					"where voidtime "+getTimeWhere()+getTermID("termID")+getWaiterSQL("voidByID")+" group by approvedByID,voidreasonid,payid order by approvedByID,voidreasonid";
			Log.e("VOIDVOID","void "+sqlcmd);
			results7 = payDao.queryRaw(sqlcmd,
					new DataType[]{DataType.STRING,
					DataType.STRING,DataType.DOUBLE,DataType.DOUBLE,DataType.INTEGER,DataType.STRING,DataType.STRING
							} );

			ddAmount = 0;
			ddQty = 0;
			lAppId = "*";
			for(Object[] t: results7) {
				ddAmount = ddAmount + ((double) t[3]);
				ddQty = ddQty + ((double) t[2]);
				double _amount =(double) t[3];
				double _qty =(double) t[2];
				String approvebyid = (String) t[0];
				String _itemName =(String) t[1];
				String reason = (String) t[6];
				//Give the blank line if lAppId is not the same as approvebyid
				if(!lAppId.equalsIgnoreCase(approvebyid)){
					addBlank();
					datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(approvebyid,"","","")));
					datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(_itemName,"","","")));
					lAppId = approvebyid;
				}
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(reason,""+(int)_qty*-1,PRICEF.format(_amount*-1),"")));

			}
			//kept for the Void line under Functions
			int cVoid = (int) ddQty;
			// Kept without the -1 sign flip, so the Void line under Functions shows these values
			// as summed.
			double dVoid = ddAmount;
			addLine();
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("TOTAL :", ""+(int)ddQty*-1,PRICEF.format(ddAmount*-1),"")));
			
			
			addBlank();
			datas.add(new MultipleItem(1,1, new TitleLabel("Media By Employee",3,20)));
			//cash refunds, taken off the cash count below
			sqlcmd = "select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal ,closebytermid as tid from orderpay,ordermain  " +
					"where ordertime "+getTimeWhere()+" AND isTender =1 AND orderpay.orderid = ordermain.id AND isclosed = 1 "+
					"and payid =1 "+
					"and total < 0"+
					getTermID("closeByTermID")+getWaiterSQL("closeByStaffID")+" group by closebytermid,payid order by closebytermid,payid";
			// Recounts cash refunds in the same way as the Media Sales section. The count is
			// summed over all terminal groups.
			results = payDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.INTEGER,DataType.DOUBLE,DataType.INTEGER
							} );
			cashcount = 0;
			for(Object[] t: results) {
				cashcount = cashcount + ((int) t[2]);
			}
			results.close();

			
			// Groups tender rows per closing staff member and payid, with the staff name taken
			// from closebystaffname.
			sqlcmd = "select payid, orderpay.name,count(orderpay.id) as ttlqty,sum(orderpay.total) as linetotal,closebystaffname as staffname from orderpay,ordermain  " +
					"where orderpay.orderid = ordermain.id AND ordertime "+getTimeWhere()+" AND isTender =1 AND isclosed = 1 "+getTermID("closeByTermID")+getWaiterSQL("closeBystaffid")+" group by closebystaffid,payid";

			GenericRawResults<Object[]>  results8 = payDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.INTEGER,DataType.DOUBLE,DataType.STRING
					} );
			String lName = "";
			ddAmount = 0;
			ddQty = 0;
			for(Object[] t: results8) {
				long mid = (long)t[0];
				String _itemName = ((String) t[1]).toUpperCase();
				if(mid==1) _itemName = "CASH";

				String staffName = (String) t[4];
				//Give the title if lName is not the same as staffName
				if(!staffName.equalsIgnoreCase(lName)){
					lName= staffName;
					datas.add(new MultipleItem(1,1, new TitleLabel(staffName,3,23)));   
				}
				int qty = (int) t[2];
				// Cash rows have their count reduced by the refund count, as in Media Sales.
				datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(""+_itemName,""+(mid == 1 ? qty - cashcount : qty),PRICEF.format(t[3]),"")));

				ddQty = ddQty + qty;
				ddAmount = ddAmount+((double) t[3]);
			}
			results8.close();
			addLine();
			// The total quantity has the refund count subtracted once.
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("TOTAL :", ""+(int)(ddQty-cashcount),PRICEF.format(ddAmount),"")));




			addBlank();
			datas.add(new MultipleItem(1,1, new TitleLabel("Still Opened Checks",3,20)));
			// Lists orders still open (isclosed = 0) that were started in the range, filtered by
			// starting staff and starting terminal. Each check prints a header line with staff id,
			// staff name, table and tab, then a line with the order id, a quantity of 1 and its
			// total.
			sqlcmd = "select ordermain.id,ordermain.ordertotal as linetotal,startbystaffid,startbystaffname as staffname ,tableID,tabName  from ordermain  where starttime "+getTimeWhere()+" AND isclosed = 0"+getWaiterSQL("startbystaffid")+getTermID("startByTermID");
			GenericRawResults<Object[]> pfdoms = payDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.DOUBLE,DataType.LONG,DataType.STRING,DataType.STRING,DataType.STRING
					} );
			// The inner try makes sure pfdoms is closed. A failing row is printed to the stack
			// trace and the report continues.
			try {
				for(Object[] t: pfdoms) {
					
					String tableID = (String) t[4];
					String tabName = (String) t[5];
					datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(t[2].toString()+" "+t[3].toString()+
							(tableID!=null?" T"+tableID:"")+(tabName!=null?" T"+tabName:"")
							 ,"", "","")));
					datas.add(new MultipleItem(2,1, new NameQtyTotalLabel(t[0].toString(),"1", PRICEF.format(t[1]),"")));

				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				pfdoms.close();
			}

			addBlank();
			addBlank();
			
			datas.add(new MultipleItem(1,1, new TitleLabel("Statistics",3,20)));
			Dao ordDao = DAO.getInstance().getDao(Order.class);
			// In SQLite, dividing by zero yields NULL, so with no closed orders or no guests these
			// averages come back as NULL. The loop below maps that to 0. Time uses integer seconds
			// divided by 3600, giving whole hours per order: orders of 1h30m and 2h give (1 + 2) /
			// 2 = 1.
			sqlcmd = "select sum(ordertotal)/count(id) as avg ,"+
			"sum((strftime('%s',closetime) - strftime('%s',starttime))/3600)/count(id) as avgtime , "+
			"sum(ordertotal)/sum(guests) as avgg "+
			" from ordermain  where "+
			"closetime "+getTimeWhere()+getTermID("closeByTermID")+getWaiterSQL("closeBystaffID")+" AND isclosed =1 ";
			Iterable<Object[]>  resultsOrdermain = ordDao.queryRaw(sqlcmd,
					new DataType[]{DataType.DOUBLE,DataType.DOUBLE,DataType.DOUBLE
							} );
			double dAvg = 0;
			double dggAvg = 0;
			double dTimeAvg = 0;
			for(Object[] t: resultsOrdermain) {
				// Only one aggregate row comes back. Each NULL column is shown as 0.
				dAvg = t[0] == null ? 0 : (double) t[0];
				dTimeAvg = t[1] == null ? 0 : (double) t[1];
				dggAvg = t[2] == null ? 0 : (double) t[2];
			}
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Avrg Chk", "", PRICEF.format(dAvg),"")));
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Avrg Cover", "", PRICEF.format(dggAvg),"")));
			datas.add(new MultipleItem(2,1, new NameQtyTotalLabel("Avrg Trn time", "", PRICEF.format(dTimeAvg),"")));
			
			addBlank();

			datas.add(new MultipleItem(1,1, new TitleLabel("Functions",3,20)));
			// Function log counts and totals per function id. Only the terminal filter applies
			// here, not the staff filter.
			sqlcmd = "select functionid, name,count(id) as ttlqty,sum(total) as linetotal from functionlog  " +
					"where recordtime "+getTimeWhere()+getTermID("termID")+" group by functionid";
			GenericRawResults<Object[]> results9 = ordDao.queryRaw(sqlcmd,
					new DataType[]{DataType.LONG,
					DataType.STRING,DataType.INTEGER,DataType.DOUBLE
							} );
			for(Object[] t: results9) {
				
				double dLtotal = (double) t[3];
				datas.add(new MultipleItem(2,1,
						new NameQtyTotalLabel(""+t[1], ""+t[2],dLtotal!=0?PRICEF.format(dLtotal):"","")));
			}
			
			datas.add(new MultipleItem(2,1,
					new NameQtyTotalLabel("Void", ""+cVoid,dVoid!=0?PRICEF.format(dVoid):"0.00","")));
			
			results9.close();


			addBlank();
		} catch (Exception e) {
			// Any uncaught failure ends the report early. The rows built so far are still
			// returned.
			Log.e("HKHK","report error "+e.getMessage());
		}

		// Reset here so the staff filter does not carry over into the next report run.
		emp = null;
		return datas;
	}

	/**
	 * Returns an equality filter on the given column against emp.recordID, or an empty string when
	 * no employee is set. The column name is inserted into the SQL exactly as passed.
	 */
	public String getWaiterSQL(String staffName) {
		if(emp == null) return "";
		return " AND "+staffName+" = "+emp.recordID;
	}

	public List<String> drawReport(List<MultipleItem> items) {
		// The items are stored first because the no-argument drawReport renders whatever report
		// data is set.
		this.setReportData(items);
		return drawReport();
	}

	@Override
	public String getName() {
		return "Cashout Report";
	}

	@Override
	public String getTimeWhere() {
		// Fixed bounds, so every text timestamp in 'YYYY-MM-DD HH:MM:SS' form between 1900 and
		// 2050 compares as inside the range. All stored records in that span are reported, not a
		// single day.
		return " BETWEEN '1900-01-01 00:00:00' AND '2050-01-01 00:00:00'";
	}

}
