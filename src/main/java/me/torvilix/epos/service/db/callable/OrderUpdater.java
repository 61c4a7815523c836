/*
 * Saves an Order and each of its child collections in one pass, then handles table closing, client
 * refresh and an optional backup. Before each save, a missing id is taken from SPIDUtils, and each
 * child is pointed back at the order so its reference is stored. Voided tenders, financials, items
 * and pay lines are deleted by id, while the void logs themselves are saved. When close is true,
 * the table's groups are dropped and the order is exported. call returns the order id.
 */
package me.torvilix.epos.service.db.callable;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.data.TableGroup;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.event.CopyDBEvent;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.socketio.WSServer;

import org.greenrobot.eventbus.EventBus;
import org.jgroups.util.Triple;

public class OrderUpdater implements IDBCallable<Triple<Order,Employee,Boolean>,Long>{
	
	private Order order;
	private Employee employee;
	private Boolean close;
	
	@Override
	public DBServiceType getType() {
		return DBServiceType.UPDATE_ORDER_TO_DB;
	}

	@Override
	public void setInput(Triple<Order,Employee,Boolean> d) {
		this.order = d.getVal1();
		this.employee = d.getVal2();
		this.close = d.getVal3();
	}

	@Override
	public Long call() throws Exception {
		
		Log.e("HKHK","ORDER UPDATE NO CHECK");
		
		// The order id is set before the order is saved, so every child written afterwards refers
		// to a stored id.
		if(this.order.id==null){
			this.order.id = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER);
		}
		Log.e("HKHKHK", "call no is " + order.callNo);
		this.order.lastTime = new Date();
		// A failure while reading the session employee is logged, and the save goes on without the
		// staff fields.
		try {
			this.order.lastByStaffID = ePOSApplication.employee.recordID;
			if(ePOSApplication.employee!=null){
				this.order.lastByStaffName = ePOSApplication.employee.LastName;				
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}		
		
		DAO.getInstance().getDao(Order.class).createOrUpdate(order);
		// Each null collection is treated as empty, so a missing list skips its loop instead of
		// throwing.
		List<Orderitem> items = this.order.orderitems==null?new ArrayList<>():this.order.orderitems;
		for(int x = 0; x < items.size(); x++){
			Orderitem item = items.get(x);			
			item.order = order;
			item.isPrinted = true;
			item.isNewItem = false;
			if(item.id==null){
				item.id =  SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_ITEM);
			}
			DAO.getInstance().getDao(Orderitem.class).createOrUpdate(item);
		}
		// Failed deletes of voided tenders and financials are logged and skipped, unlike the saves
		// below, whose exceptions leave call.
		try {
			List<OrderTender> os1 = this.order.orderTenderVoids==null?new ArrayList<>():this.order.orderTenderVoids;
			for(int x = 0; x < os1.size(); x++){
				OrderTender o = os1.get(x);			
				o.order = order;
				DAO.getInstance().getDao(OrderTender.class).deleteById(o.id);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		try {
			List<OrderFinancial> os2 = this.order.orderFinancialVoids==null?new ArrayList<>():this.order.orderFinancialVoids;
			for(int x = 0; x < os2.size(); x++){
				OrderFinancial o = os2.get(x);
				o.order = order;
				DAO.getInstance().getDao(OrderFinancial.class).deleteById(o.id);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// Tenders and financials both take new ids from the ORDER_PAY sequence.
		List<OrderTender> os = this.order.orderTenders==null?new ArrayList<>():this.order.orderTenders;
		for(int x = 0; x < os.size(); x++){
			OrderTender o = os.get(x);			
			o.order = order;
			if(o.id==null){
				o.id =  SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_PAY);
			}
			DAO.getInstance().getDao(OrderTender.class).createOrUpdate(o);
		}
		List<OrderFinancial> os2 = this.order.orderFinancials==null?new ArrayList<>():this.order.orderFinancials;
		for(int x = 0; x < os2.size(); x++){
			OrderFinancial o = os2.get(x);			
			o.order = order;
			if(o.id==null){
				o.id =  SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_PAY);
			}
			DAO.getInstance().getDao(OrderFinancial.class).createOrUpdate(o);
		}
		List<OrderVoidLog> logs = this.order.voids==null?new ArrayList<>():this.order.voids;
		for(int x = 0; x < logs.size(); x++){
			OrderVoidLog log = logs.get(x);			
			// Only positive ids pass this check, which excludes logs without an id and the
			// negative ids given to new logs further down. A match removes the Orderitem row with
			// that id.
			if(log.id!=null && log.id >0){
				DAO.getInstance().getDao(Orderitem.class).deleteById(log.id);
			}
		}
		List<OrderTax> ts = this.order.ordertaxs==null?new ArrayList<>():this.order.ordertaxs;
		for(int x = 0; x < ts.size(); x++){
			OrderTax t = ts.get(x);
			t.order = order;
			if(t.id==null){
				t.id = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_TAX);
			}
			DAO.getInstance().getDao(OrderTax.class).createOrUpdate(t);
		}
		List<Orderticket> ots = this.order.ordertickets==null?new ArrayList<>():this.order.ordertickets;
		for(int x = 0; x < ots.size(); x++){
			Orderticket t = ots.get(x);
			t.order = order;
			if(t.id==null){
				t.id = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_TICKET);
			}
			DAO.getInstance().getDao(Orderticket.class).createOrUpdate(t);
		}
		long lastVoidLogID = 0;
		for(int x = 0; x < logs.size(); x++){
			OrderVoidLog log = logs.get(x);			
			log.order = order;			
			log.isPrinted = true;
			if(log.voidID==null){
				log.voidID = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_VOID);
			}
			if(log.id==null){
				// New log ids are negative and strictly decreasing within one call. The first gets
				// -T, because lastVoidLogID starts at 0 and -1 loses the min. A second log in the
				// same millisecond T gets min(-T, -T-1) = -T-1.
				log.id = Math.min(System.currentTimeMillis()*-1, lastVoidLogID-1);
				lastVoidLogID = log.id;
			}
			DAO.getInstance().getDao(OrderVoidLog.class).createOrUpdate(log);
		}
		List<OrderPayVoidLog> opvs = this.order.payVoids==null?new ArrayList<>():this.order.payVoids;
		for(int x = 0; x < opvs.size(); x++){
			OrderPayVoidLog log= opvs.get(x);
			log.order = order;
			if(log.voidID==null){
				log.voidID = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_VOID);
			}
			DAO.getInstance().getDao(OrderPayVoidLog.class).createOrUpdate(log);
			// After the pay void log is saved, the OrderFinancial row with the same id is removed.
			if(log.id!=null){
				DAO.getInstance().getDao(OrderFinancial.class).deleteById(log.id);
			}
		}
		if(order.splitID!=null && order.splitID >0){			
			// The bit index TS_IS_LOCKED becomes a mask that is cleared on every order in the same
			// split. For example, an index of 2 gives mask 4, which turns status 7 into 3.
			String sql = "UPDATE ordermain set status = status & ~"+ (int)Math.pow(2,Order.TS_IS_LOCKED) + " WHERE splitid = " + order.splitID;
			try {
				DAO.getInstance().getDao(Order.class).executeRaw(sql);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
		
		if(close){				
			try {
				// drop table groups whose comma-separated id list contains this table
				String sql = "DELETE FROM TableGroup WHERE (  tblIDs LIKE '"+ order.tableID + ",%' OR tblIDs LIKE '%,"+order.tableID+ ",%' OR tblIDs LIKE '%,"+order.tableID+"' ) ";			
				// For table 5 the three patterns match lists such as '5,8', '2,5,8' and '2,5', but
				// not '15,8', because each pattern requires a comma or the start or end of the
				// list next to the id.
				DAO.getInstance().getDao(TableGroup.class).executeRaw(sql);
			}catch (Exception ex){
				ex.printStackTrace();
			}
			WBOExportUtils.getInstance().export(order);
			// Unless skipUploadToWBO is set, exportJobs is cleared and given a single new entry.
			if(!ePOSApplication.skipUploadToWBO) {
				ePOSApplication.exportJobs.clear();
				ePOSApplication.exportJobs.put("");
			}
		}

		try {
			// A failed broadcast is only logged, so it cannot fail or undo the saves above.
			WSServer.updateAllTS();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a server with NEED_BACK set posts a CopyDBEvent on the default EventBus after each
		// save.
		if(ePOSApplication.NEED_BACK && ePOSApplication.IS_SERVER){
			Log.e("HKHK", "backup sales db");
			EventBus.getDefault().post(new CopyDBEvent());
		}
		return new Long(order.id);
	}

}
