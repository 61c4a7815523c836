/*
 * Closes an order with everything zeroed. It marks the order closed now on this terminal under
 * staff id 1 with an empty staff name, and clears guests, subTotal and orderTotal. It then saves
 * the order with createOrUpdate and returns its id.
 */
package me.torvilix.epos.service.db.callable;

import com.j256.ormlite.dao.Dao;

import java.util.Date;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;

public class CloseZeroOrderUpdater implements IDBCallable<Order, Long> {


	private Order order;

	public CloseZeroOrderUpdater() {

	}
	@Override
	public DBServiceType getType() {
		return DBServiceType.UPDATE_ORDER_ZERO_CLOSE;
	}

	@Override
	public void setInput(Order param) {
		this.order = param;
	}

	@Override
	public Long call() throws Exception {
		order.isClosed = true;
		order.closeByStaffID = 1L;
		order.closeTime = new Date();
		order.closeByStaffName = "";
		order.closeByTermID = ePOSApplication.termID;
		order.guests = 0L;
		order.subTotal = order.orderTotal = 0d;
		Dao orderdao = DAO.getInstance().getDao(Order.class);
		orderdao.createOrUpdate(order);
		return new Long(order.id);
	}

}
