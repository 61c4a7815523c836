/*
 * Writes a new status and usingTermID onto one ordermain row, then asks WSServer to refresh every
 * client. setInput must run first, and call returns the order id.
 */
package me.torvilix.epos.service.db.callable;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.socketio.WSServer;

import org.jgroups.util.Triple;

public class OrderStatusUpdater implements IDBCallable<Triple<Long,Long, Long>,Long>{


	Long orderID;
	Long status;
	Long termID;
	@Override
	public DBServiceType getType() {		
		return DBServiceType.UPDATE_ORDER_STATUS_TO_DB;
	}

	@Override
	public void setInput(Triple<Long,Long, Long> d ) {
		this.orderID = d.getVal1();
		this.status = d.getVal2();
		this.termID = d.getVal3();
		
	}

	@Override
	public Long call()  throws Exception {
		// The three Longs are joined into the SQL text, so this update has no bound arguments.
		DAO.getInstance().getDao(Order.class).executeRawNoArgs("UPDATE ordermain SET status = "+ status + ",usingTermID ="+termID+ " WHERE id = " + orderID);
		try {
			// A failed broadcast is only logged, so call still returns the id once the update has
			// run.
			WSServer.updateAllTS();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderID;
	}

}
