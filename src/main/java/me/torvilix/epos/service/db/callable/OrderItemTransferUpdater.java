/*
 * Moves chosen order items, with up to two levels of child items, from one order to another. It
 * rewrites their orderid, itemIndex and, for children, parent_index in SQL built from the
 * TransferItems input. If closeOld is set, it also closes the old order with zero totals and
 * zeroes its orderpay totals. All statements are collected first, then run one by one through the
 * Order DAO, with each one logged.
 */
package me.torvilix.epos.service.db.callable;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.table.data.TransferItems;

public class OrderItemTransferUpdater implements IDBCallable<TransferItems, Long> {


	TransferItems ti;

	DateFormat DF = null;

	public OrderItemTransferUpdater() {
	}

	@Override
	public DBServiceType getType() {
		return DBServiceType.UPDATE_ORDERITEM_TRANSFER;
	}

	@Override
	public void setInput(TransferItems param) {
		ti = param;
	}

	@Override
	public Long call() throws Exception {
		// The formatter is made on first use and reused by later calls on this instance.
		if (DF == null)
			DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
		ArrayList<String> sqls = new ArrayList<String>();
		for(int i = 0 ; i < ti.getItems().size(); i++) {
			Orderitem orderitem = (Orderitem) ti.getItems().get(i);
			// The WHERE clause also requires the old order id, so an item no longer on that order
			// is left untouched.
			String sql = "UPDATE orderitem SET orderid = " + ti.getNewOrderID() + ",itemIndex=" + orderitem.itemIndex + " WHERE orderid = " + ti.getOldOrderID() + " AND id = " + orderitem.id;
			sqls.add(sql);
			List<Orderitem> children = orderitem.items;
			for(int ii = 0; ii < children.size(); ii++){
				Orderitem orderitem2 = children.get(ii);
				sql = "UPDATE orderitem SET orderid = " + ti.getNewOrderID() 	+ ",itemIndex=" + orderitem2.itemIndex
						+ ",parent_index=" + orderitem2.parent_index 	+ " WHERE orderid = " + ti.getOldOrderID() + " AND id = " + orderitem2.id;
				sqls.add(sql);

				List<Orderitem> children2 = orderitem2.items;

				// Grandchildren are the deepest level moved; any items below them are not updated
				// here.
				for(int iii = 0; iii < children2.size(); iii++){
					Orderitem orderitem3 = children2.get(iii);
					sql = "UPDATE orderitem SET orderid = " + ti.getNewOrderID() 	+ ",itemIndex=" + orderitem3.itemIndex
							+ ",parent_index=" + orderitem3.parent_index 	+ " WHERE orderid = " + ti.getOldOrderID() + " AND id = " + orderitem3.id;
					sqls.add(sql);

				}

			}
		}

		if(ti.closeOld){
			// Single quotes in the first name are doubled so the name stays inside its SQL string
			// literal.
			String sql = "UPDATE ordermain " +
					" SET isClosed=1,subTotal=0,guests=0,orderTotal=0,closeByTermID=" + ti.termID + ",closeByStaffID=" + ti.employee.recordID + ",closeByStaffName='" + String.valueOf(ti.employee.FirstName).replace("'", "''") + "',lastTime='" + DF.format(new Date()) + "'"
					+",closeTime='" + DF.format(new Date()) + "'" +
					" where id = " + ti.getOldOrderID();
			sqls.add(sql);
			sql = "UPDATE orderpay " +
					" SET total=0" +
					" where orderid = " + ti.getOldOrderID();
			sqls.add(sql);
		}

		// An exception from any statement stops the loop and passes to the caller, so the
		// statements after it are not run.
		for(int a = 0 ; a < sqls.size(); a++) {
			String sql = sqls.get(a);
			Log.e("UPDATEIDX", "sql is " + sql);
			DAO.getInstance().getDao(Order.class).executeRawNoArgs(sql);
		}

		return new Long(1L);
	}
}
