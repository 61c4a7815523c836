/*
 * Saves one OrderTender and exports its Order through WBOExportUtils. Unless skipUploadToWBO is
 * set, it then empties exportJobs and queues a single new entry. call returns 0 rather than an id,
 * and any exception from the save or the export reaches the caller.
 */
package me.torvilix.epos.service.db.callable;

import android.util.Pair;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;

public class OrderTenderUpdater implements IDBCallable<Pair<Order,OrderTender>,Long>{
	
	private Order order;
	private OrderTender ot;
	@Override
	public DBServiceType getType() {
		return DBServiceType.UPDATE_ORDERTENDER_TO_DB;
	}

	@Override
	public void setInput(Pair<Order,OrderTender> p) {
		this.order = p.first;
		this.ot = p.second;
	}

	@Override
	public Long call() throws Exception {
		
		DAO.getInstance().getDao(OrderTender.class).createOrUpdate(ot);		
		WBOExportUtils.getInstance().export(order);
		if(!ePOSApplication.skipUploadToWBO) {
			ePOSApplication.exportJobs.clear();
			ePOSApplication.exportJobs.put("");
		}
		return 0L;
	}
	
	
	

}
