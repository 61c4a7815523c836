/*
 * Writes only the guests column of the order's ordermain row from the in-memory order, then calls
 * WSServer.updateAllTS. A failure in that call is printed and does not change the result, which is
 * the order id.
 */
package me.torvilix.epos.service.db.callable;

import com.j256.ormlite.dao.Dao;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.socketio.WSServer;

public class OrderGuestUpdater implements IDBCallable<Order, Long> {


	Order order;

	public OrderGuestUpdater() {

	}
	@Override
	public DBServiceType getType() {
		return DBServiceType.UPDATE_ORDER_GUEST_TO_DB;
	}


	@Override
	public void setInput(Order param) {
		this.order = param;
	}

	@Override
	public Long call() throws Exception {
		Dao orderDao = DAO.getInstance().getDao(Order.class);
		String sql = "UPDATE ordermain SET guests = " + order.guests + " WHERE id = " + order.id;
		// Database errors here are not caught and reach the caller of call.
		orderDao.executeRawNoArgs(sql);
		try{
			WSServer.updateAllTS();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return order.id;
	}

}
