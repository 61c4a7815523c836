/*
 * Sums closed orders per closing staff member within the report window. The database groups the
 * orders by closing staff ID, counts them, sums their totals and sorts the groups by that sum,
 * highest first. Each group becomes one line, and the loop adds up the counts and sums for the
 * TOTAL row.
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

public class ServerReport extends BaseReport{
	private HashMap<Long,Double> cashs = new HashMap<Long, Double>();
	private OrderTender cash = new OrderTender();
	@Override
	public List<MultipleItem> genReport(HashMap<String,ReportFilter> filters) {
		super.genReport(filters);
		try{
			datas.add(new MultipleItem(1,1,new TitleLabel("Servers",3,20)));
			addBlank();
			Dao<Orderitem, Long> itemDao = DAO.getInstance().getDao(Orderitem.class);
			String sql = "select closeByStaffID, closeByStaffName,count(id) as ttlqty,sum(ordertotal) as linetotal from ordermain "
					+ " where closetime " + getTimeWhere()+" group by closebystaffid order by linetotal desc ";
			GenericRawResults<Object[]> rawResults =itemDao.queryRaw(sql, new DataType[]{DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE});
			double linetotal = 0;
			int ttl = 0;
			Iterator<Object[]> t=rawResults.iterator();
			while(t.hasNext()){
				Object[] o = t.next();
				datas.add(new MultipleItem(2,1,new NameQtyTotalLabel(o[1]+"",o[2]+"",PRICEF.format(o[3]),"")));
				long groupID=(Long)o[0];
				// The grand count adds the per-staff counts, e.g. groups of 4 and 6 orders give
				// TOTAL : 10.
				ttl+=(Integer)o[2];
				linetotal += (Double)o[3];
			}
			rawResults.close();
			addLine();
			datas.add(new MultipleItem(2,1,new NameQtyTotalLabel("TOTAL :",ttl+"",PRICEF.format(linetotal),"")));
		}catch(Exception e){

		}
		// Any exception skips the remaining lines and the TOTAL row, but whatever was already
		// added is still returned.
		return datas;
	}

	@Override
	public String getName() {
		return "Server Report";
	}
}
