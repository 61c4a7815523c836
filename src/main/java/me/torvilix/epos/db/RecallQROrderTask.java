/*
 * Fetches one order by id and makes it the current order on the screen. A server terminal reads it
 * through OrderManager's local lookup; any other terminal requests it from the server with
 * "ORDER_GET" through WSClient. On success, the UI thread refreshes the order's items, installs it
 * as the current order and asks ScreenShowActivity to redraw.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;

import java.util.HashMap;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class RecallQROrderTask extends AsyncTask<Void, Integer, Boolean> {

    private static HashMap<String, Object> payMap = new HashMap<>();
    long orderID = 0;

    public RecallQROrderTask(Long id) {
        this.orderID = id;
    }

    private Order order;

    private Boolean getOrderNet() {
        try {
            // The request carries both the order id and this terminal's id.
            OrderInfo orderInfo = new OrderInfo(orderID, new Long(ePOSApplication.termID));
            order = WSClient.getInstance().execClient("ORDER_GET", orderInfo, Order.class);
            return true;
        } catch (Exception e) {
            // The id is set to -1 after a failed request, and false tells onPostExecute to leave
            // the screen unchanged.
            orderID = -1;
            return false;
        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (ePOSApplication.IS_SERVER) {
            // The local lookup takes the id as a string; a null result counts as failure.
            order = OrderManager.getInstance().getLocalOrder(orderID + "", new Long(ePOSApplication.termID));
            if (order != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return getOrderNet();
        }
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        if (succeed) {
            order.updateItems();
            // The cast requires the current activity to be a ScreenShowActivity, otherwise it
            // throws on the UI thread.
            ScreenShowActivity context = (ScreenShowActivity) ePOSApplication.currentActivity;
            ePOSApplication.setCurrentOrder(order);
            context.updateOrder();
        }

    }
}
