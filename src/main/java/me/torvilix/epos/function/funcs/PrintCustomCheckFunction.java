/*
 * Prints a custom ticket either for the current order or for the newest order saved in the local
 * database, depending on which of the two registered ids the button carries. A processing dialog
 * stays up while an AsyncTask queues the print job and then waits five seconds before dismissing
 * it. getLastOrder rebuilds a full order from the ordermain row with the highest id, plus its
 * items, taxes, tickets, tenders, financials and void logs.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.printing.CustomTicket;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.socketio.WSClient;

public class PrintCustomCheckFunction extends AbstractBaseFunction {
	@Override
	public void register(FunctionManager fManager) {
		fManager.registerFunction(8900, this);
		fManager.registerFunction(8901, this);
	}

	@Override
	public void execute(Button btn, View v) {
		// Id 8900 means the current order (isStore true); 8901 means the last saved order.
		boolean isStore = btn.itemLink == 8900;
		new AsyncTask<Void, Void, Void>() {
			AlertDialog dialog = null;
			Order order = null;
			@Override
			protected void onPreExecute() {
				dialog = new AlertDialog.Builder(ePOSApplication.currentActivity).
						setMessage("Processing ... ")
						.setPositiveButton("CLOSE", null)
						.create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface arg0) {
						dialog.getButton(
								AlertDialog.BUTTON_POSITIVE).setTextSize(30);
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setTextSize(40);
					}
				});
				dialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (isStore) {
					order = ePOSApplication.getCurrentOrder();
					// An unsaved current order gets an id first. On a server a failure is
					// swallowed silently, on a client it is printed, and either way id can stay
					// null.
					if (order.id == null) {
						if (ePOSApplication.IS_SERVER) {
							try {
								order.id = (Long) DBService.getInstance().execute(
										DBServiceType.NEW_ORDER_ID, null);
							}catch(Exception e ) {}
								
						} else {
							try {
								order.id = WSClient.getInstance().execClient(
										"ORDER_ONLY_UPDATE", order,
										Long.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					order = getLastOrder();
				}
				// A null order, from no saved orders or a failed load, queues nothing, but the
				// dialog still waits out the delay.
				if (order != null)
					HardwareManager.getHM(ePOSApplication.context).addJob(
							CustomTicket.getToPrint(order, isStore));

				try {
					// Keeps the processing dialog up for five seconds after queueing. The user can
					// close it sooner with CLOSE, and onPostExecute still calls dismiss.
					Thread.sleep(5000);
				}catch(Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void a) {
				dialog.dismiss();
				dialog = null;
			}
		}.execute();
	}

	public Order getLastOrder(){

		try {
			Dao<Order, Long> orderDao = DAO.getInstance().getDao(Order.class);
			GenericRawResults<Object[]> rawResults =
					orderDao.queryRaw(
							"select MAX(id) from ordermain",
							new DataType[] { DataType.LONG });
			// Any exception from the queries or from unboxing the MAX result lands in the empty
			// catch, and the method returns null.
			long max = (Long)rawResults.getFirstResult()[0];
			// An id of zero or below is treated as no order.
			if(max>0) {
				Order last = orderDao.queryForId(max);

				last.orderitems = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", last.id);
				last.ordertaxs = DAO.getInstance().getDao(OrderTax.class).queryForEq("orderid", last.id);
				last.ordertickets = DAO.getInstance().getDao(Orderticket.class).queryForEq("orderid", last.id);
				last.voids = new ArrayList<>();

				List<OrderTender> tenders = DAO.getInstance().getDao(OrderTender.class).queryForEq("orderid", last.id);
				List<OrderFinancial> fins = DAO.getInstance().getDao(OrderFinancial.class).queryForEq("orderid", last.id);

				List<OrderVoidLog> logs = DAO.getInstance().getDao(OrderVoidLog.class).queryForEq("orderid", last.id);
				List<OrderPayVoidLog> payLogs = DAO.getInstance().getDao(OrderPayVoidLog.class).queryForEq("orderid", last.id);
				if(payLogs!=null)
					last.payVoids.addAll(payLogs);
				if(logs!=null)
					last.voids.addAll(logs);
				// Tenders and financials are paired by index, so fins must have at least as many
				// rows as tenders. A tender row is kept if isTender is true; a financial row is
				// kept only if isTender is false.
				for(int i = 0 ; i < tenders.size();i++) {
					OrderTender tender = tenders.get(i);
					if(tender.isTender)
						last.orderTenders.add(tender);
					OrderFinancial fin = fins.get(i);
					if(!fin.isTender)
						last.orderFinancials.add(fin);
				}
				return last;
			}
		}catch(Exception e) {
		}

		return null;
	}
}
