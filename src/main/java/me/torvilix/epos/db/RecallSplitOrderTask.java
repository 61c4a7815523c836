/*
 * Reads one order by id straight from the local ORMLite database, together with its items, void
 * logs, pay-void logs, taxes, tickets, tenders and financials. It then flags every item as not new
 * and installs the order with ePOSApplication.setOrder on the UI thread. Any exception rebuilds
 * the DAO and returns false, and then the current order is left unchanged.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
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

public class RecallSplitOrderTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Static filter map reused by every instance: it is cleared before each use and then keyed by
     * order id and tender flag.
     */
    private static HashMap<String, Object> payMap = new HashMap<>();
    long orderID = 0;
    private Context context;

    public RecallSplitOrderTask(Context context, Long id) {
        this.context = context;
        this.orderID = id;
    }

    @Override
    protected void onPreExecute() {
    }
    private Order order;
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // queryForId returns null when no row has this id, so the next line throws and the
            // task returns false.
            order = (Order) DAO.getInstance().getDao(Order.class).queryForId(orderID);
            order.orderitems = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", order.id);
            order.voids = DAO.getInstance().getDao(OrderVoidLog.class).queryForEq("orderid", order.id);
            order.payVoids = DAO.getInstance().getDao(OrderPayVoidLog.class).queryForEq("orderid", order.id);
            order.ordertaxs = DAO.getInstance().getDao(OrderTax.class).queryForEq("orderid", order.id);
            order.ordertickets = DAO.getInstance().getDao(Orderticket.class).queryForEq("orderid", order.id);
            payMap.clear();
            payMap.put("orderid", order.id);
            payMap.put("isTender", true);
            order.orderTenders = DAO.getInstance().getDao(OrderTender.class).queryForFieldValues(payMap);
            // put replaces the earlier true value, so the second query selects only the non-tender
            // rows of the same order.
            payMap.put("isTender", false);
            order.orderFinancials = DAO.getInstance().getDao(OrderFinancial.class).queryForFieldValues(payMap);
            List<Orderitem> lst = order.orderitems;
            // Loaded items already exist in the database, so each one has isNewItem cleared.
            for (int i = 0; i < lst.size(); i++) {
                lst.get(i).isNewItem = false;
            }
            return true;
        }catch(Exception e){
            DAO.getInstance().rebuild();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        if(succeed){
            if(order!=null) {
                ePOSApplication.setOrder(order);
            }
        }

    }

}
