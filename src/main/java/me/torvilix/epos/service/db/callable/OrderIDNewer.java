/*
 * Issues the next order number from the ORDER counter via SPIDUtils; unlike IDNewer, it does not
 * add BASE_ID. getMaxOrderID separately reads the highest id stored in ordermain.
 */
package me.torvilix.epos.service.db.callable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;

public class OrderIDNewer implements IDBCallable<Object, Long> {


	public OrderIDNewer() {

	}

	@Override
	public DBServiceType getType() {
		return DBServiceType.NEW_ORDER_ID;
	}

	@Override
	public void setInput(Object param) {
	}

	@Override
	public Long call() {

		// Kept as the result if reading the counter throws, for example when a null stored value
		// cannot be unboxed to long.
		long newid=System.currentTimeMillis();
		try {

			SPIDUtils spidUtils = SPIDUtils.getInstance();
			long current = spidUtils.getIDForTag(IDType.ORDER.getTag());
			newid = current + 1;
			SPIDUtils.getInstance().setIDForTag(IDType.ORDER.getTag(), newid);

		} catch(Exception e){
		}
		return (newid);

	}

	public long getMaxOrderID(){
		try{
			Dao<Order, Long> orderDao = DAO.getInstance().getDao(Order.class);
			String sql = "select MAX(id) from ordermain";
			GenericRawResults<Object[]> rawResults = orderDao.queryRaw(sql, new DataType[]{DataType.LONG});
			Object[] rec = rawResults.getFirstResult();
			// An empty table yields a null MAX, so unboxing to long throws and the catch returns
			// 0.
			return (Long)rec[0];
		}catch(Exception e){
			return 0;
		}
	}

}
