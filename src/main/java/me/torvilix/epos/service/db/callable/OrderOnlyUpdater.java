/*
 * Saves just the Order object through its DAO with createOrUpdate and returns its id as a Long;
 * errors pass to the caller.
 */
package me.torvilix.epos.service.db.callable;

import com.j256.ormlite.dao.Dao;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;

public class OrderOnlyUpdater implements IDBCallable<Order, Long> {


	private Order order;

	public OrderOnlyUpdater() {

	}
	@Override
	public DBServiceType getType() {
		return DBServiceType.UPDATE_ORDER_ONLY_TO_DB;
	}

	@Override
	public void setInput(Order param) {
		this.order = param;
	}

	@Override
	public Long call() throws Exception {
		Dao orderDao = DAO.getInstance().getDao(Order.class);
		orderDao.createOrUpdate(order);
		return new Long(order.id);
	}

}
