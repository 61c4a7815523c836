/*
 * Reloads a closed order from the local database, with its items, taxes, tickets, tenders,
 * financial lines and void logs, then queues it for reprinting as an NCS ticket. The order is
 * either the newest closed one or the one whose payment carries the given reference number. The
 * status given to the constructor is passed through to NCSTicket.getToPrint.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.NCSTicket;

public class NCSRecallPrintLastOrderTask extends AsyncTask<Void, Integer, Boolean> {
	Order order;
	long status;
	String referenceNo;

	public NCSRecallPrintLastOrderTask(long status, String referenceNo) {
		this.status = status;
		this.referenceNo = referenceNo;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() {

	}

	@SuppressWarnings("unchecked")
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Dao dao = DAO.getInstance().getDao(Order.class);
			long orderid =  0 ;
			// Without a reference number the highest id among closed orders is used; with one, the
			// order id of the orderpay row whose sn matches.
			if(referenceNo == null){
				GenericRawResults<Object[]> rawResults =
						dao.queryRaw("select MAX(id) from ordermain WHERE isclosed = 1", new DataType[]{DataType.LONG});

				Object[] s = rawResults.getFirstResult();
				orderid = (Long)s[0];
				rawResults.close();
			}else{
				GenericRawResults<Object[]> rawResults =
						dao.queryRaw("select orderid from orderpay WHERE sn = ?", new DataType[]{DataType.LONG}, referenceNo);

				Object[] s = rawResults.getFirstResult();
				orderid = (Long)s[0];
				rawResults.close();
			}
			Log.e("NCS","recall last order " +orderid );
			// An id of 0 or less means there is no order to print, so the task reports false and
			// nothing is queued.
			if (orderid > 0) {
				order = (Order) dao.queryForId(orderid);
				order.orderitems = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", order.id);
				order.ordertaxs = DAO.getInstance().getDao(OrderTax.class).queryForEq("orderid", order.id);
				order.ordertickets = DAO.getInstance().getDao(Orderticket.class).queryForEq("orderid", order.id);
				order.voids = new ArrayList<>();
				List<OrderTender> tender = DAO.getInstance().getDao(OrderTender.class).queryForEq("orderid", order.id);
				List<OrderFinancial> financial = DAO.getInstance().getDao(OrderFinancial.class).queryForEq("orderid", order.id);
				List<OrderVoidLog> voids = DAO.getInstance().getDao(OrderVoidLog.class).queryForEq("orderid", order.id);
				List<OrderPayVoidLog> payVoids = DAO.getInstance().getDao(OrderPayVoidLog.class).queryForEq("orderid", order.id);
				if(payVoids !=null )
					order.payVoids.addAll(payVoids);
				if(voids !=null )
					order.voids.addAll(voids);
				// Tender and financial rows are read at the same index, counting up to the number
				// of tender rows. Tender rows flagged isTender go to orderTenders, and financial
				// rows not flagged isTender go to orderFinancials.
				for(int i = 0; i < tender.size() ; i ++){
					OrderTender ot = tender.get(i);
					if(ot.isTender){
						order.orderTenders.add(ot);
					}
					OrderFinancial of = financial.get(i);
					if(!of.isTender ){
						order.orderFinancials.add(of);
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any error during the lookups rebuilds the DAO before the task reports false.
			DAO.getInstance().rebuild();
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if( result ) {
			// The order is stored as lastOrder and flagged isReprint before NCSTicket.getToPrint
			// builds the job, with -1 as its last argument, that is added to the hardware manager.
			ePOSApplication.lastOrder = order;
			order.isReprint = true;
			HardwareManager.getHM(ePOSApplication.context).addJob(NCSTicket.getToPrint(order, status, -1));
		}

	}
}
