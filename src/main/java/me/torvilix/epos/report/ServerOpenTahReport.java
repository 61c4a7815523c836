/*
 * Lists orders that are still open (isclosed = 0), have order type 11 and started inside the
 * report window, grouped under the staff member who started each one. One query returns them
 * sorted by starting staff ID. A single pass writes a staff name header whenever the ID changes,
 * then one indented line per order with its tab name and order total, and it counts orders and
 * sums totals for the closing TOTAL row.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class ServerOpenTahReport extends BaseReport{
	private HashMap<Long,Double> cashs = new HashMap<Long, Double>();
	private OrderTender cash = new OrderTender();
	@Override
	public List<MultipleItem> genReport(HashMap<String,ReportFilter> filters) {
		super.genReport(filters);
		try{
			datas.add(new MultipleItem(1,1,new TitleLabel("Servers",3,20)));
			addBlank();
			Dao<Orderitem, Long> itemDao = DAO.getInstance().getDao(Orderitem.class);
			String sql = "select startByStaffID, startByStaffName,id as ttlqty,ordertotal as linetotal,tabname as tab from ordermain "
					+ " where starttime " + getTimeWhere()+" AND isclosed = 0 " +
					" AND ordertype = "+11+" ";
			// Sorting by staff ID keeps each staff member's orders together, which the header
			// check in the loop depends on; without it the same name would be printed again for
			// each run of orders.
			sql+=" ORDER BY startbystaffid asc";

			// The column types must match the select list position by position (staff ID, staff
			// name, order id, order total, tab name), because the loop casts by index.
			GenericRawResults<Object[]> rawResults =itemDao.queryRaw(sql, new DataType[]{DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE,DataType.STRING});
			long lastGroupID = -1;
			double linetotal = 0;
			int ttl = 0;
			Iterator<Object[]> t=rawResults.iterator();
			while(t.hasNext()){
				Object[] o = t.next();
				Long groupID=(Long)o[0];

				// staff name header whenever the staff changes
				if(lastGroupID!=groupID){
					datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(o[1]+"","","","")));
					lastGroupID = groupID;
				}
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel("  "+o[4]+"","",PRICEF.format(o[3]),"")));

				ttl++;
				linetotal += (Double)o[3];
			}
			rawResults.close();
			addLine();
			// Qty here is the number of open orders, e.g. orders of 5.00, 7.50 and 2.50 give TOTAL
			// : 3 and 15.00.
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel("TOTAL :",ttl+"",PRICEF.format(linetotal),"")));
		}catch(Exception e){

		}
		// If the query or a cast throws, the lines added before it are returned without the TOTAL
		// row.
		return datas;
	}

	@Override
	public String getName() {
		return "Open Tab Report";
	}
}
