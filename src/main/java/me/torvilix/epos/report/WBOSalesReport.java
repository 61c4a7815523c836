/*
 * Lists item sales in the report window, one line per item ID with the quantity sold and the
 * value, ordered by quantity, highest first. A Total row summing both columns follows.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class WBOSalesReport extends BaseReport{
	@Override
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> filters) {
		super.genReport(filters);
		super.addItemQtyTotal();
		long totalQty = 0;
		double totalValue = 0;
		try {
			Dao<Orderitem, Long> itemDao = DAO.getInstance().getDao(Orderitem.class);
			// Each item's value is its line totals plus deptDiscAmt, summed per item ID.
			GenericRawResults<Object[]> rawResults =itemDao.queryRaw(
					"select ItemID,name,sum(qty) as ttlqty,sum(linetotal+deptDiscAmt) as linetotal from orderitem "
							+ " where recordtime " + getTimeWhere() + "group by ItemID "
							+ "Order By ttlqty DESC",
					new DataType[]{DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE});
			Iterator<Object[]> t=rawResults.iterator();
			
			while(t.hasNext()){
				Object[] o = t.next();
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(o[1]+"",o[2]+"",PRICEF.format(o[3]),"")));
				totalQty+=(Integer)o[2];
				totalValue+=(Double)o[3];
			}
			rawResults.close();
		}catch(Exception e){
			// Errors are printed and the loop stops, but the Total row below is still added with
			// the sums gathered so far.
			e.printStackTrace();
		}
		addLine();
		datas.add(new MultipleItem(2,1,
				new NameQtyTotalLabel("Total",totalQty+"",PRICEF.format(totalValue))));
		addBlank();
		addBlank();
		return datas;
	}
	@Override
	public String getName() {
		return "WBO Sales Report";
	}

}
