/*
 * Sets the response text of one ordermain row through a raw update with bound arguments, then asks
 * WSServer to refresh all clients. setInput must run before call, and call returns the order id it
 * was given.
 */
package me.torvilix.epos.service.db.callable;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.socketio.WSServer;

import org.jgroups.util.Triple;

public class OrderResponseUpdater implements IDBCallable<Triple<Long,String, String>,Long>{


	Long orderID;
	String response;
	String termID;

	@Override
	public DBServiceType getType() {		
		return DBServiceType.UPDATE_ORDER_RESPONSE_TO_DB;
	}

	@Override
	public void setInput(Triple<Long,String, String> d ) {
		this.orderID = d.getVal1();
		this.response = d.getVal2();
		this.termID = d.getVal3();
		
	}

	@Override
	public Long call()  throws Exception {
		// Both values are bound as strings, and String.valueOf turns a null response into the text
		// "null".
		DAO.getInstance().getDao(Order.class).executeRaw("UPDATE ordermain SET response = ? WHERE id = ?", String.valueOf(response), String.valueOf(orderID));
		try {
			WSServer.updateAllTS();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderID;
	}

}
