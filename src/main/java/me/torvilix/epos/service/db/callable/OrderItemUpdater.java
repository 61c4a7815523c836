/*
 * Saves one order item with createOrUpdate, which inserts or updates by id, and returns the item's
 * id as a Long; errors pass to the caller.
 */
package me.torvilix.epos.service.db.callable;

import com.j256.ormlite.dao.Dao;

import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;

public class OrderItemUpdater implements IDBCallable<Orderitem, Long> {


	private Orderitem orderItem;

	public OrderItemUpdater() {

	}
	@Override
	public DBServiceType getType() {
		return DBServiceType.UPDATE_ORDERITEM_TO_DB;
	}

	@Override
	public void setInput(Orderitem param) {
		this.orderItem = param;
	}

	@Override
	public Long call() throws Exception {
		Dao orderItemDao = DAO.getInstance().getDao(Orderitem.class);
		orderItemDao.createOrUpdate(orderItem);
		return new Long(orderItem.id);
	}

}
