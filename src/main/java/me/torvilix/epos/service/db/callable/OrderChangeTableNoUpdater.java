/*
 * Moves an order to another table by writing the target id into both tableID and tableName of its
 * ordermain row, then calls WSServer.updateAllTS. It returns the target id, or an empty string if
 * the update or that call throws.
 */
package me.torvilix.epos.service.db.callable;

import com.j256.ormlite.dao.Dao;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.socketio.WSServer;

import org.jgroups.util.Triple;

public class OrderChangeTableNoUpdater implements IDBCallable<Triple<Long, String, String>, String> {


	Long orderID;
	String fromID;
	String toID;
	public OrderChangeTableNoUpdater() {

	}
	@Override
	public DBServiceType getType() {
		return DBServiceType.UPDATE_ORDER_CHANGE_TABLE_NO_TO_DB;
	}

	@Override
	public void setInput(Triple<Long, String, String> param) {
		// The Triple holds the order id, then the source table, then the target table.
		this.orderID = param.getVal1();
		this.fromID = param.getVal2();
		this.toID = param.getVal3();
	}

	@Override
	public String call() throws Exception {
		try {
			String sql = "UPDATE ordermain SET tableID = ?,tableName = ? WHERE id = " + orderID;
			Dao orderDao = DAO.getInstance().getDao(Order.class);
			orderDao.executeRaw(sql, toID, toID);
			WSServer.updateAllTS();
			return toID;
		} catch (Exception e) {
			return "";
		}

	}

}
