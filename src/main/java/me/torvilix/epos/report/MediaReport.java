/*
 * Turns tender, pay-in/out, cash-declaration and order records within the report's time window
 * into display rows in three sections: sales per payment type, a cash balance and statistics.
 * genReport runs raw SQL through ORMLite DAOs and appends title and NameQtyTotalLabel rows to the
 * inherited datas list. The cash figures from the first section carry into the second. Every query
 * takes its time condition from getTimeWhere, so super.genReport(filters) runs first.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class MediaReport extends BaseReport {
	private HashMap<Long, Double> cashs = new HashMap<Long, Double>();
	private OrderTender cash = new OrderTender();

	@Override
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> filters) {
		// The base report handles the filters before any query appends getTimeWhere() to its date
		// column.
		super.genReport(filters);
		try {
			
			
			datas.add(new MultipleItem(1, 1, new TitleLabel("Media Sales", 3, 20)));
			this.addBlank();
			
			Dao dao = DAO.getInstance().getDao(Orderitem.class);
			
			// number of negative cash payments (refunds), excluded from the cash count
			int refundQty =0;
			// Counts only cash tenders (payid 1) with a negative total; if several rows came back,
			// the last one read would win.
			GenericRawResults<Object[]> result3 = dao.queryRaw("select count(id) as cnt from orderpay " + " where ordertime " + this.getTimeWhere()+ " AND isTender =1 and payid = 1 and total < 0 ", new DataType[]{
					DataType.INTEGER
			});		
			Iterator<Object[]> ita3 = result3.iterator();
			while (ita3.hasNext()) {
				Object[] o = ita3.next();
				refundQty = (int) o[0];
			}
			// Returns one row per payid with its tender count and summed amount; rows are read by
			// index o[0]..o[3], so the select order must match the DataType array.
			GenericRawResults<Object[]> result = dao.queryRaw("select payid, name,count(id) as ttlqty,sum(total) as linetotal from orderpay " + " where ordertime " + this.getTimeWhere() + " AND isTender =1 group by payid", new DataType[]{
					DataType.LONG,	
					DataType.STRING,
					DataType.INTEGER,
					DataType.DOUBLE
						
			});			
			
			long cashQty =0;
			double cashAmt =0;
			
			
			double ttl =0;
			int qty=0;
			Iterator<Object[]> ita = result.iterator();
			while (ita.hasNext()) {
				Object[] o = ita.next();				
				String name = (String) o[1];
				// A tender named "change" is listed under the label Cash.
				if("change".equalsIgnoreCase(name)) {
					name ="Cash";
				}
				long pid = (Long)o[0];
				int iqty = (int) o[2];
				// The cash count drops refunds while the amount keeps them, since their negative
				// totals are already in the sum; e.g. 12 cash tenders with 2 refunds show quantity
				// 10.
				if(pid ==1) {
					iqty = iqty -refundQty;
				}
				datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(name + "", iqty + "", PRICEF.format(o[3]),"")));
				if(pid ==1) {
					// Kept as the starting point of the Cash In Drawer figure below.
					cashQty = (int) o[2] - refundQty;
					cashAmt =(double)o[3];
				}
				qty=qty+iqty;
				ttl =ttl+(double) o[3];
			}
			
			result.close();
			
			this.addLine();
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("TOTAL :", qty + "", PRICEF.format(ttl),"")));
			
			this.addBlank();this.addBlank();
			datas.add(new MultipleItem(1, 1, new TitleLabel("Cash Balance", 3, 20)));
			this.addBlank();
			dao = DAO.getInstance().getDao(PayInOut.class);
			// Quantity is read as LONG here, not INTEGER as in the tender query, so the casts
			// below use long.
			result = dao.queryRaw("select payid, name,count(id) as ttlqty,sum(total) as linetotal from payinout  where ordertime " + this.getTimeWhere() + " group by payid", new DataType[]{
					DataType.LONG,	
					DataType.STRING,
					DataType.LONG,
					DataType.DOUBLE	
			});				
			
			List<Object[]> others = new ArrayList<>();
			
			ita = result.iterator();
			long paidInQty =0, dropoutQty=0;
			// Drawer = cash taken + paid in − pick-ups − every other pay-in/out row; e.g. 500 +
			// 100 − 200 − 50 = 350.
			double cashInDrawer = cashAmt, paidInAmt = 0 ,dropoutAmt =0;
			while (ita.hasNext()) {
				Object[] o = ita.next();							
				long pid = (long)o[0];
				// payid 2021 feeds the Float Paid In line and 2015 the Cash Pick-up line; any
				// other payid gets its own line and is subtracted.
				if(pid  == 2021) {
					paidInQty = (long)o[2];
					paidInAmt = (double)o[3];
					cashInDrawer += (double)o[3];
				} else if(pid  == 2015) {
					dropoutQty = (long)o[2];
					dropoutAmt = (double)o[3];
					cashInDrawer -= (double)o[3];
				} else {
					others.add(o);					
					cashInDrawer -= (double)o[3];
				}
			}
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash Taken", cashQty +"", PRICEF.format(cashAmt), "+")));
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Float Paid In", paidInQty +"", PRICEF.format(paidInAmt), "+")));
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash Pick-up", dropoutQty +"", PRICEF.format(dropoutAmt), "-")));
			for(int i =0 ; i < others.size();i++) {
				Object[] o = others.get(i);
				datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(o[1] + "", o[2] + "", PRICEF.format(o[3]), "-")));
			}
			this.addBlank();
			this.addLine();
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash In Drawer :", "" , PRICEF.format(cashInDrawer), "")));
			
			// Runs raw SQL on cashdeclare through the PayInOut DAO; all declarations in the window
			// are summed.
			GenericRawResults<Object[]> resultz = dao.queryRaw("select total as ttlamt  from cashdeclare  where recordtime " + this.getTimeWhere() + " order by id DESC", new DataType[]{
					DataType.DOUBLE
					
			});
			Iterator<Object[]> ites = resultz.iterator();
			double cashDeclare = 0;
			while (ites.hasNext()) {
				Object[] o = ites.next();				
				cashDeclare += (double) o[0];
				
			}
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash Declared :", "" , PRICEF.format(cashDeclare), "")));
			this.addLine();
			// Variance is drawer minus declared; e.g. 350 − 340 gives 10.
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash Variance :", "" , PRICEF.format(cashInDrawer-cashDeclare), "")));
			this.addBlank();this.addBlank();
			datas.add(new MultipleItem(1, 1, new TitleLabel("Statistics", 3, 20)));
			this.addBlank();
			dao = DAO.getInstance().getDao(Order.class);
			// Average check is the sum of ordertotal over the count of orders closed in the
			// window.
			GenericRawResults<Object[]> results = dao.queryRaw("select sum(ordertotal)/count(id) as avg from ordermain " + " where closetime " + this.getTimeWhere(), new DataType[]{DataType.DOUBLE});
			Iterator<Object[]> it = results.iterator();
			double avg = 0 ;
			while (it.hasNext()) {
				avg = (Double) it.next()[0];
			}
			
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Avrg Chk", "" , PRICEF.format(avg), "")));
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Avrg Trn time", "" , PRICEF.format(.15), "")));
		} catch (Exception e) {
		}		
		// Runs whether or not a query threw, so rows added before a failure are returned with the
		// trailing blanks.
		this.addBlank();this.addBlank();this.addBlank();
		return datas;
	}

	@Override
	public String getName() {
		return "Media Report";
	}

}
