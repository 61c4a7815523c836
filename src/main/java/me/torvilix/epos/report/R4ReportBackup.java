/*
 * Builds a cashout report as display rows appended to the inherited datas list: the first argument
 * to MultipleItem is 1 with a TitleLabel and 2 with a NameQtyTotalLabel. The no-argument genReport
 * appends a fixed sample layout with no database access. The filtered overload calls
 * super.genReport(selects) and then runs three raw SQL queries through one ORMLite Dao, each
 * bounded by getTimeWhere(): sales by major group, order count with sales and guests, and sales by
 * department. Major-group rows are kept in the inherited lists, used for the Sales lines and again
 * for the Major Groups lines, then cleared so the department rows can fill it.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class R4ReportBackup extends BaseReport {

	/**
	 * Appends hard-coded text rows only, so every figure is fixed sample text and no query runs.
	 * Nothing here clears datas, so a second call appends a second copy after the first.
	 */
	public List<MultipleItem> genReport() {

		datas .add(new MultipleItem(1, 1, new TitleLabel("17/02/22 11:00", 3)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("Cashout Report", 17)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("FROM 22/01/17 00:00 TO 25/01/17 12:34", 17)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("Demo Bistro", 17)));
		datas .add(new MultipleItem(1, 1, new TitleLabel(StringUtil.leftAdjust("-", 42, "-"), 3)));

		datas .add(new MultipleItem(1, 1, new TitleLabel("Sales", 3, 20)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Wet", "", "533.95")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Dry", "", "48.50")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Sales Tax", "1", "0.00")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Sales", "", "582.15")));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Tax", "", "0.00")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Net Sales", "", "582.15")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Restaurant", "", "48.50")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Tcks/Avg Tck", "1", "48.50")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Gsts/Avg Chk", "6", "8.08")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Avg Trn Time", "", "0.18")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Bar", "", "582.15")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Tcks/Avg Tck", "3", "177.00")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Gsts/Avg Chk", "3", "177.00")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Avg Trn Time", "", "2.18")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "", "533.85")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Tcks/Avg Tck", "3", "177.88")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Gsts/Avg Chk", "3", "177.88")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Avg Trn Time", "", "2.80")));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("Balance", 3, 20)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Closing", "", "582.15 + ")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Opening", "", "0.00 -")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Readings Change", "", "582.15 =")));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Tax", "", "0.00")));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("Media", 3, 20)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash", "4", "582.15", "100.00 %")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "", "582.15")));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("Cash Balance", 3, 20)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Sales", "", "582.15 + ")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total Due", "", "582.15")));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash Due", "", "582.15")));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("Major Groups", 3, 20)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Drink", "13", "533.85", "91.67 %")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Food", "7", "48.50", "8.33 %")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "", "582.15")));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("Departments", 3, 20)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("STARTERS", "7", "48.5", "8.33 %")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("WHITE WINE", "1", "32.50", "5.58 %")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("RED WINE", "10", "425.85", "73.67 %")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("CHAMPAGNE", "2", "78.50", "13.33 %")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
		datas .add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "", "582.15")));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("Functions", 3, 20)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(2,1,(new NameQtyTotalLabel("Start System","4", "", ""))));
		datas .add(new MultipleItem(2,1,(new NameQtyTotalLabel("Camcel", "6", "373.25", ""))));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		datas .add(new MultipleItem(1, 1, new TitleLabel("", 3)));
		return datas;
	}

	@Override
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> selects) {
		// The base call runs before any row is appended, so the rows below come after anything it
		// adds to datas.
		super.genReport(selects);
		// Any exception, such as a failed query or a failed cast of a column, lands in the empty
		// catch below. The method then returns datas holding only the rows appended before the
		// failure.
		try {
			Dao<Order, Long> dao = DAO.getInstance().getDao(Order.class);

			String SQL;
			double gross = 0d;
			GenericRawResults<Object[]> rawResults;
//Major
			SQL = "select majorgroup_id,majorgroup.groupName,sum(qty) as ttlqty,sum(qty*price) as ttlamt ";
			SQL += " from orderitem,majorgroup ";
			SQL += " where recordtime " + this.getTimeWhere() + "  AND orderitem.majorgroup_id = majorgroup.groupindex ";
			SQL += " group by orderitem.majorgroup_id Order By orderitem.majorgroup_id ASC";

			// The DataType array maps the four selected columns, in order, to Long, String, Double
			// and Double. The casts in the loop depend on that order, so a change to the select
			// list must change this array too.
			rawResults = dao.queryRaw(SQL, new DataType[]{DataType.LONG,DataType.STRING, DataType.DOUBLE, DataType.DOUBLE});

			Iterator<Object[]> iterator = rawResults.iterator();
			double ttlAmt = 0.0d;
			while (iterator.hasNext()) {
				Object[] cols =  iterator.next();
				NameQtyTotal item = new NameQtyTotal(""+cols[1], (double)cols[2], (double)cols[3]);
				lists.add(item);
				Double d = ((Double)cols[3]).doubleValue();
				// Adds each group's amount to the running total. Example: groups of 100.00 and
				// 25.50 give 125.50, which is then printed as Gross Sales, Net Sales and every
				// Balance, Media and Cash figure below.
				ttlAmt = ttlAmt + d.doubleValue();
			}
			rawResults.close();
			this.datas.add(new MultipleItem(1, 1, new TitleLabel(StringUtil.leftAdjust("-", 66, "-"), 3)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("Sales", 3, 20)));

			// The quantity is a double that the (int) cast truncates, so a summed quantity of 2.9
			// prints as 2.
			for(NameQtyTotal total : lists)
				this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(total.name, ""+(int) total.qty, BaseReport.PRICEF.format(total.total))));

			// Sales Tax and Gross Tax are fixed "0.00" text, which is why Net Sales shows the same
			// ttlAmt as Gross Sales.
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Sales Tax", "0", "0.00")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Sales", "", BaseReport.PRICEF.format(ttlAmt))));

			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Tax", "", "0.00")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Net Sales", "", BaseReport.PRICEF.format(ttlAmt))));

			// Reads ordermain filtered on lasttime, while the item queries filter orderitem on
			// recordtime. The sales total here (ttlSales) feeds only the averages, and ttlAmt from
			// the items stays the figure shown for totals.
			SQL = "select count(id) cnt, sum(ordertotal) as ttl, sum(guests) as gcnt ";
			SQL += " from ordermain ";
			SQL += " where lasttime " + this.getTimeWhere();
			// An aggregate with no GROUP BY returns one row, so the loop below runs once and the
			// last assignment wins. If no orders match, the sums may be SQL NULL, and then they
			// are read as zero.
			rawResults = dao.queryRaw(SQL, new DataType[]{DataType.INTEGER, DataType.DOUBLE, DataType.INTEGER});

			iterator = rawResults.iterator();
			int ttlTck = 0;
			int ttlGst = 0;
			double ttlSales = 0.0d;
			Double d;
			while (iterator.hasNext()) {
				Object[] cols =  iterator.next();
				// count() returns 0 rather than NULL when nothing matches, so this column is read
				// with no null check, unlike the two sums.
				Integer i = (Integer)cols[0];
				ttlTck = i.intValue();
				d = (Double)cols[1];
				ttlSales = d == null ? 0.0d : d.doubleValue();
				i = (Integer)cols[2];
				ttlGst = i == null ? 0 : i.intValue();
			}
			rawResults.close();

			// random filler value shown as the average transaction time
			String AvgTime = BaseReport.PRICEF.format(Math.random());


			// Restaurant and the Total line below both print the item total ttlAmt, while the
			// averages on the following lines divide the ordermain total ttlSales.
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Restaurant", "", BaseReport.PRICEF.format(ttlAmt))));
			// With no tickets ttlTck is 0 and the average prints as 0. Example: 177.00 over 3
			// tickets gives 59.00.
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Tcks/Avg Tck", ""+ttlTck, BaseReport.PRICEF.format(ttlTck == 0 ? 0 : ttlSales/((double)ttlTck)))));
			// Same divide as above but by guests; ttlGst of 0 prints 0 the same way.
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Gsts/Avg Chk", ""+ttlGst, BaseReport.PRICEF.format(ttlGst == 0 ? 0 : ttlSales/((double)ttlGst)))));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Avg Trn Time", "", AvgTime)));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "", BaseReport.PRICEF.format(ttlAmt))));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Tcks/Avg Tck", ""+ttlTck, BaseReport.PRICEF.format(ttlSales/((double)ttlTck)))));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Gsts/Avg Chk", ""+ttlGst, BaseReport.PRICEF.format(ttlSales/((double)ttlGst)))));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Avg Trn Time", "", AvgTime)));

			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("Balance", 3, 20)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			// Closing is ttlAmt and Opening is fixed 0.00 text, so Readings Change always repeats
			// Closing. The " +", " -" and " =" marks are added after formatting.
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Closing", "", BaseReport.PRICEF.format(ttlAmt) + " +")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Opening", "", "0.00" + " -")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Readings Change", "", BaseReport.PRICEF.format(ttlAmt) + " =")));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Tax", "", "0.00")));

			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("Media", 3, 20)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));

			// The Cash count is the ticket count, and the 100.00 % share fixed text, not queried.
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash", ""+ttlTck, ""+BaseReport.PRICEF.format(ttlAmt), "100.00 %")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "", ""+BaseReport.PRICEF.format(ttlAmt))));

			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("Cash Balance", 3, 20)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Sales", "", BaseReport.PRICEF.format(ttlAmt)+" + ")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total Due", "", ""+BaseReport.PRICEF.format(ttlAmt))));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash Due", "", ""+BaseReport.PRICEF.format(ttlAmt))));

	        // Sets the static total shared by all NameQtyTotal objects. It has to be set before
	        // the loop below calls getPercent() on the major-group rows.
	        NameQtyTotal.ttlAmt = ttlAmt;

			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("Major Groups", 3, 20)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));

			// lists still holds the major-group rows from the first query, so this section needs
			// no second query.
			for(NameQtyTotal total : lists)
				this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(total.name, ""+(int) total.qty, BaseReport.PRICEF.format(total.total),  BaseReport.PRICEF.format(total.getPercent()))));

			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "", ""+BaseReport.PRICEF.format(ttlAmt))));

			// Cleared so that the department rows added below do not follow the major-group rows.
			lists.clear();

			// Joins departments on department.id and orders by summed amount, largest first, so
			// the biggest-selling department prints at the top.
			SQL = "select department_id,department.departmentDesc,sum(qty) as ttlqty,sum(qty*price) as ttlamt ";
			SQL += " from orderitem,department ";
			SQL += " where recordtime " + this.getTimeWhere() + "  AND orderitem.department_id = department.id ";
			SQL += " group by orderitem.department_id Order By ttlamt DESC";

			rawResults = dao.queryRaw(SQL, new DataType[]{DataType.LONG,DataType.STRING, DataType.DOUBLE, DataType.DOUBLE});

			iterator = rawResults.iterator();
			// Reset so that the Departments Total is the sum of the department rows alone.
			ttlAmt = 0.0d;
			while (iterator.hasNext()) {
				Object[] cols =  iterator.next();
				NameQtyTotal item = new NameQtyTotal(""+cols[1], (double)cols[2], (double)cols[3]);
				lists.add(item);
				Double d2 = ((Double)cols[2]).doubleValue();
				Double d3 = ((Double)cols[3]).doubleValue();
				ttlAmt = ttlAmt + d3.doubleValue();
			}
			rawResults.close();

			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("Departments", 3, 20)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));

			for(NameQtyTotal total : lists)
				this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(total.name, ""+(int) total.qty, BaseReport.PRICEF.format(total.total),  BaseReport.PRICEF.format(total.getPercent()))));

			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "", "---------")));
			this.datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "", ""+BaseReport.PRICEF.format(ttlAmt))));

			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("Functions", 3, 20)));
			this.datas.add(new MultipleItem(1, 1, new TitleLabel("", 3)));

			// The Functions section is fixed text: Start System with blank figures and Cancel with
			// 0 and 0.00. Neither is queried.
			this.datas .add(new MultipleItem(2,1,(new NameQtyTotalLabel("Start System","", "", ""))));
			this.datas .add(new MultipleItem(2,1,(new NameQtyTotalLabel("Cancel", "0", "0.00", ""))));
			addBlank();
			addBlank();

		}catch(Exception e){
		}

		// Returns the same datas list that the base class holds, both after success and after a
		// swallowed exception.
		return datas;
	}

	@Override
	public String getName() {
		// The same title text appears as a heading in the no-argument sample layout.
		return "Cashout Report";
	}

}
