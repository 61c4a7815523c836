/*
 * Builds a report of item sales grouped by hour of recording time within the report's time filter.
 * One query sums quantity and amount per hour into NameQtyTotal rows and running totals. The
 * summed sales are stored in NameQtyTotal.ttlAmt before any percentages are read. The same rows
 * then feed a pie-chart slice list and a name/qty/total/percent line each, followed by a
 * grand-total line.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.util.ChartUtils;

import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class HourlySalesReport extends BaseReport{

	@Override
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> filter) {
		super.genReport(filter);
		
		super.addItemQtyTotal();

		double totalCounts = 0;
		double totalSales = 0;
		try{
			Dao<Orderitem, Integer> itemDAO = DAO.getInstance().getDao(Orderitem.class);
			// strftime('%H') gives a two-digit hour, so an item at 14:35 falls in group "14";
			// hours with no items produce no row. Amount is linetotal plus deptDiscAmt per item.
			GenericRawResults<Object[]> rawResults = itemDAO.queryRaw("select strftime('%H',recordtime) as h,strftime('%H',recordtime) as hour,sum(qty) as ttlqty,sum(linetotal+deptDiscAmt) as ttlamt "
																		+ " from orderitem "
																		+ " where recordtime " + getTimeWhere() 
																		+ " group by h"
																		+ " Order By h asc ", 
					new DataType[]{ DataType.STRING,DataType.STRING, DataType.DOUBLE, DataType.DOUBLE});
			for (Object[] resultArray : rawResults) {
				NameQtyTotal total = new NameQtyTotal("" + resultArray[1], ((Double)resultArray[2]).doubleValue(), ((Double)resultArray[3]).doubleValue());
				lists.add(total);
				totalCounts += ((Double)resultArray[2]).doubleValue();
				totalSales += ((Double)resultArray[3]).doubleValue();
			}
			rawResults.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Static field shared by every NameQtyTotal, set here so it holds this report's sales
		// before getPercent is called below.
		NameQtyTotal.ttlAmt = totalSales;
		
		List<SliceValue> values = new ArrayList<SliceValue>(4);
		
		for (NameQtyTotal s : lists) {
			SliceValue value = new SliceValue((float) s.getPercent(),ChartUtils.pickColor());
			value.setLabel(s.name);
			values.add(value);
		}
		datas.add(new MultipleItem(5, 1, values));

		for (NameQtyTotal s : lists) {
			MultipleItem item = new MultipleItem(2, 1, new NameQtyTotalLabel(s.name, "" + s.qty, PRICEF.format(s.total), PRICEF.format(s.getPercent()) + "%"));
			datas.add(item);
		}		
		
		addLine();
		MultipleItem item = new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "" + totalCounts, PRICEF.format(totalSales)));
		datas.add(item);
		addBlank();
		addBlank();
		return datas;
	}

	@Override
	public String getName() {
		return "Hourly Sales Report";
	}

}
