/*
 * Builds the cashout report in two parts. genReport80 resets the output lists and takes the date
 * range from the DATE filter. It then writes the header: any non-empty bottom-message lines from
 * the system printer record with id 1, the title, the current date with an optional time, the
 * store and terminal identity, and the FROM/TO range unless dates are skipped. genReport appends
 * media sales per payment type and per-function counts from the function log. getTimeWhere is
 * overridden with a fixed wide range, so the media query is not limited to the chosen dates.
 */
package me.torvilix.epos.report;

import android.view.Gravity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.data.CashDeclare;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.MultipleItem;

public class ShortEODReport extends BaseReport{
	public String shiftTitle = "";

	/**
	 * Returns the lines from the last build unchanged; nothing is queried or cleared.
	 */
	public List<MultipleItem> genReport() {
		return datas;
	}
	@Override
	public List<MultipleItem> genReport80(HashMap<String, ReportFilter> filters) {
		// Both lists are cleared so each call starts a fresh report. filters must hold a DATE
		// entry, otherwise reading from on the missing entry throws.
		datas.clear();
		lists.clear();
		this.from = (Date) filters.get("DATE").from;
		this.to = (Date) filters.get("DATE").to;
		try {
			// A failed lookup is only logged and sysPrinter is not reassigned, so it keeps its
			// earlier value; if that is null, the checks below skip every message line.
			sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each of the nine message lines prints only when it is set and non-empty, so an unset
		// message leaves no blank line.
		if(sysPrinter !=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
			datas.add(new MultipleItem(1,1,new TitleLabel(sysPrinter.botMess1Text,Gravity.CENTER)));
		if(sysPrinter !=null &&sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
			datas.add(new MultipleItem(1,1,new TitleLabel(sysPrinter.botMess2Text,Gravity.CENTER)));
		if(sysPrinter !=null &&sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
			datas.add(new MultipleItem(1,1,new TitleLabel(sysPrinter.botMess3Text,Gravity.CENTER)));
		if(sysPrinter !=null &&sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
			datas.add(new MultipleItem(1,1,new TitleLabel(sysPrinter.botMess4Text,Gravity.CENTER)));
		if(sysPrinter !=null &&sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
			datas.add(new MultipleItem(1,1,new TitleLabel(sysPrinter.botMess5Text,Gravity.CENTER)));
		if(sysPrinter !=null &&sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
			datas.add(new MultipleItem(1,1,new TitleLabel(sysPrinter.botMess6Text,Gravity.CENTER)));
		if(sysPrinter !=null &&sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
			datas.add(new MultipleItem(1,1,new TitleLabel(sysPrinter.botMess7Text,Gravity.CENTER)));
		if(sysPrinter !=null &&sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
			datas.add(new MultipleItem(1,1,new TitleLabel(sysPrinter.botMess8Text,Gravity.CENTER)));
		if(sysPrinter !=null &&sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
			datas.add(new MultipleItem(1,1,new TitleLabel(sysPrinter.botMess9Text,Gravity.CENTER)));
		datas.add(new MultipleItem(1,1,new TitleLabel("",Gravity.CENTER)));
		datas.add(new MultipleItem(1,1,new TitleLabel(getName(),Gravity.CENTER,20)));
		// With REPORT_SKIP_DATE_TIME set, only the date is printed and the FROM/TO block below is
		// left out.
		datas.add(new MultipleItem(1,1,new TitleLabel("Date : "+DAYF.format(new Date())+(ePOSApplication.REPORT_SKIP_DATE_TIME?"":"    Time : "+HF.format(new Date())),3)));
		datas.add(new MultipleItem(1,1,new TitleLabel("Store : "+ ePOSApplication.WBO_STORE_NUMBER+" TermID : "+ePOSApplication.termID+" Station : "+ePOSApplication.stationName,3)));
		datas.add(new MultipleItem(1,1,new TitleLabel("TID   : "+ePOSApplication.TID,3)));
		if(!ePOSApplication.REPORT_SKIP_DATE_TIME) {
			datas.add(new MultipleItem(1, 1, new TitleLabel("FROM  : " + RF.format(from), 3)));
			datas.add(new MultipleItem(1, 1, new TitleLabel("TO    : " + RF.format(to), 3)));
			datas.add(new MultipleItem(1,1,new TitleLabel("",Gravity.CENTER)));
		}
		return datas;
	}
	@Override
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> filters) {
		super.genReport(filters);
		try{
			Dao orderDao = DAO.getInstance().getDao(Order.class);
			addBlank();
			datas.add(new MultipleItem(1,1,new TitleLabel("Media Sales",3,20)));
			// Only tendered payments (isTender = 1) on closed orders are counted. Grouping by
			// payid and upper-cased name merges names that differ only in case, and each group
			// yields its payment count and amount.
			GenericRawResults<Object[]> rawResults = orderDao.queryRaw("select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal from orderpay,ordermain "
					+ " where ordertime " + getTimeWhere()
					+ " AND isTender =1 AND orderpay.orderid = ordermain.id AND isclosed = 1  group by payid,upper(name) ",
					new DataType[]{DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE});
			HashMap<Long,CashDeclare> declares = new HashMap<Long,CashDeclare>(10);
			Iterator<Object[]> t=rawResults.iterator();
			long ttl = 0;
			double linetotal = 0;
			while(t.hasNext()){
				Object[] o = t.next();
				// Upper-casing matches the upper(name) grouping. A change row is renamed only
				// after grouping, so it still prints as its own line, labelled CASH.
				String payName = ((String)o[1]).toUpperCase();
				// change is reported together with cash
				if("change".equalsIgnoreCase(payName)){
					payName = "CASH";
				}
				long payID = (Long)o[0];
				int qty = (Integer)o[2];
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(payName+"",qty+"",PRICEF.format(o[3]),"")));
				if(payID == 1){
					int cashQty = (Integer)o[2];
					double cashTotal = (Double)o[3];
				}
				// ttl counts payments across all media and linetotal sums their amounts, for the
				// TOTAL row.
				ttl += qty;
				linetotal += (Double)o[3];
				// declares keeps one entry per payID; when two names share a payID, the later row
				// replaces the earlier one.
				CashDeclare declare = new CashDeclare();
				declare.payID = (Long)o[0];
				declare.name = (String)o[1];
				declare.total = (Double)o[3];
				declares.put(declare.payID, declare);
			}
			rawResults.close();
			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel("TOTAL :",ttl+"",PRICEF.format(linetotal),"")));
			addBlank();
			// The function log query has no time condition, so every logged function is counted.
			// Rows are grouped per function and staff member, so one function can print once for
			// each staff member.
			GenericRawResults<Object[]> functionResults = orderDao.queryRaw("select functionid, name,count(id) as ttlqty,sum(total) as linetotal,staffname from functionlog  group by functionid,staffid",
					new DataType[]{DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE,DataType.STRING});
			for(Object[] o : functionResults){
				double total = (Double)o[3];
				Long functionID = (Long)o[0];
				String staffName = (String)o[4];
				// A zero total prints blank, so a function logged with no amounts shows only its
				// name and count.
				String totalText = total != 0 ? PRICEF.format(total) : "";
				// function 5000 shows its total as a whole number with a T suffix
				if(functionID.longValue() == 5000){
					// The cast drops the fraction, e.g. a total of 12.9 prints as 12T.
					totalText = (int)total + "T";
				}
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(o[1]+"",o[2]+"",totalText,"")));
				// A staff line follows the function line only when the log row carries a staff
				// name.
				if(staffName != null && staffName.length() > 0){
					datas.add(new MultipleItem(2,1,new NameQtyTotalLabel("  "+staffName,"","","")));
				}
			}
			try {
				// Closing is tried on its own, so a close failure is only logged and the lines
				// already added remain.
				functionResults.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}catch(Exception e){

		}
		// An exception in either query ends the report early; the lines added before it are still
		// returned.
		return datas;
	}
	@Override
	public String getName() {
		return "Cashout Report";
	}
	@Override
	public String getTimeWhere(){
		return " BETWEEN '1900-01-01 00:00:00' AND '2200-01-01 00:00:00'";
	}
}
