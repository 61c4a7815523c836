/*
 * Lists orders that are still open (isclosed = 0) and started within the base report's time
 * filter. They are grouped under the staff member who started each one, showing each order's id
 * and total. A count-and-sum row closes the list.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class ServerOpenCheckReport extends BaseReport {
	private HashMap<Long, Double> cashs = new HashMap<>();
	private OrderTender cash = new OrderTender();
	@Override
	public String getName() {
		return "Open Server Report";
	}
	@Override
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> filters) {
		super.genReport(filters);
		try{
			datas.add(new MultipleItem(1, 1, new TitleLabel("Servers", 3, 20)));
			addBlank();
			// Sorting by staff id is what lets the loop group rows: a header is written whenever
			// the id differs from the previous row's. Example: staff ids 4, 4, 7 give header 4,
			// two orders, header 7, one order.
			String query = "select startByStaffID, startByStaffName,id as ttlqty,ordertotal as linetotal,tabname as tab"+ 
					" from ordermain "+
					" where starttime " +getTimeWhere()+
					" AND isclosed = 0"+
					" ORDER BY startbystaffid asc";			
					Dao<Orderitem, Integer> orderitemDao = DAO.getInstance().getDao(Orderitem.class);
					GenericRawResults<Object[]> rawResults = orderitemDao.queryRaw(query, new DataType[]{DataType.LONG, DataType.STRING, DataType.LONG, DataType.DOUBLE, DataType.STRING});
			long last = -1;
			int count = 0;
			double total = 0;
					
			for(Object[] cols : rawResults){	
				Long id = (Long)cols[0];
				// header line when the staff changes
				if(last != id){
					datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(cols[1]+" "+cols[0], "", "", "")));
					last = (long) id;
				}
				// Column 2 is the order id (aliased ttlqty), indented under its staff header.
				datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  "+cols[2], "", PRICEF.format(cols[3]), "")));
				
				count++;
				total+= (double) cols[3];
				
			}
			rawResults.close();
		
			addLine();
			// count is the number of open orders, not the number of staff.
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("TOTAL :", count + "", PRICEF.format(total), "")));
		}catch(Exception e){}

		return datas;
	}
}
