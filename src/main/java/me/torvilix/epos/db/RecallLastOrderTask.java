/*
 * Rebuilds the most recent order, the ordermain row with the largest id, from the local ORMLite
 * database. It also loads the order's items, taxes, tickets, tenders, financial rows and void
 * logs. On success it stores the order in ePOSApplication.lastOrder and asks the calling
 * ScreenShowActivity to show its print token dialog. Any database error rebuilds the DAO and
 * reports failure, so the dialog is not shown.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;

import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

    public class RecallLastOrderTask extends AsyncTask<Void, Integer, Boolean> {

    private ScreenShowActivity context;
    Order order;
    
    public RecallLastOrderTask(ScreenShowActivity context) {
    	this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
			try {


                // MAX(id) is read as a LONG from the first column of the single result row. An id
                // of 0 or less is treated as no order.
                long orderId = (Long)((Object[])DAO.getInstance().getDao(Order.class).queryRaw("select MAX(id) from ordermain", new DataType[]{DataType.LONG}).getFirstResult())[0];
                if(orderId > 0) {
                    order = (Order) DAO.getInstance().getDao(Order.class).queryForId(orderId);
                    // Each kind of child row is matched on its orderid column and assigned to the
                    // order's matching list.
                    order.orderitems = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", order.id);
                    order.ordertaxs = DAO.getInstance().getDao(OrderTax.class).queryForEq("orderid", order.id);
                    order.ordertickets = DAO.getInstance().getDao(Orderticket.class).queryForEq("orderid", order.id);

                    order.voids = new ArrayList<>();
                    order.payVoids = new ArrayList<>();

                    List<OrderTender> tenders = DAO.getInstance().getDao(OrderTender.class).queryForEq("orderid", order.id);
                    List<OrderFinancial> financials = DAO.getInstance().getDao(OrderFinancial.class).queryForEq("orderid", order.id);
                    List<OrderVoidLog> voidLogs = DAO.getInstance().getDao(OrderVoidLog.class).queryForEq("orderid", order.id);
                    List<OrderPayVoidLog> payVoidLogs = DAO.getInstance().getDao(OrderPayVoidLog.class).queryForEq("orderid", order.id);
                    if (voidLogs != null) {
                        order.voids.addAll(voidLogs);
                    }
                    if (payVoidLogs != null) {
                        order.payVoids.addAll(payVoidLogs);
                    }
                    // Tenders and financials are walked with one shared index, so financials must
                    // have at least as many rows as tenders; a shorter list throws and ends in the
                    // catch. A tender is kept only when its isTender is true, and a financial row
                    // only when its isTender is false.
                    for (int i = 0; i < tenders.size(); i++) {
                        OrderTender orderTender = tenders.get(i);
                        if (orderTender.isTender) {
                            order.orderTenders.add(orderTender);
                        }
                        OrderFinancial orderFinancial = financials.get(i);
                        if (!orderFinancial.isTender) {
                            order.orderFinancials.add(orderFinancial);
                        }
                    }
                    return true;
                }

			} catch (Exception e) {
                // Any exception, including one from the loops above, rebuilds the DAO and falls
                // through to return false.
                DAO.getInstance().rebuild();
			}
		return false;
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
    
    }
    
    @Override
    protected void onPostExecute(final Boolean success) {
        // doInBackground returns only literal true or false, so unboxing success here cannot
        // throw.
        if(success) {
            ePOSApplication.lastOrder = order;
            context.showPrintTokenDialog();
        }
        	
    }
    
}
