/*
 * Fetches one order by id the same way a table recall does, locally on a server terminal and by an
 * "ORDER_GET" request otherwise, but without any progress indicator. On success it refreshes the
 * order's items, finishes the current activity and makes the order current. It then posts an
 * OrderUIUpdateEvent on the default EventBus and copies OrderManager.ORDER_SCREEN_ID into
 * ScreenShowActivity's handheld screen id. A failure produces no visible reaction.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

import org.greenrobot.eventbus.EventBus;

public class ReopenFullOrderTask extends AsyncTask<Void, Integer, Boolean> {

    private static HashMap<String, Object> payMap = new HashMap<>();
    long orderID = 0;
    private Order order;

    /**
     * A null orderId throws when unboxed.
     */
    public ReopenFullOrderTask(Long orderId) {
        this.orderID = orderId;
    }

    private Boolean getOrderNet(){
        try {
            order = WSClient.getInstance().execClient("ORDER_GET",
                    new OrderInfo(this.orderID,new Long(ePOSApplication.termID)), Order.class);

            Log.e("HKHK","order taxs "+order.ordertaxs.size());

            return Boolean.TRUE;
        } catch(Exception e) {
            // A failure is not logged here; it only returns FALSE and marks orderID as -1.
            this.orderID = -1;
            return Boolean.FALSE;
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if(ePOSApplication.IS_SERVER) {
            order = OrderManager.getInstance().getLocalOrder(""+orderID,new Long(ePOSApplication.termID));
            if (order != null)
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        } else return this.getOrderNet();

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        // When TRUE, order is non-null on both fetch paths.
        if (result) {
            Log.e("HKHK","reopen "+OrderManager.ORDER_SCREEN_ID);
            order.updateItems();
            ePOSApplication.currentActivity.finish();
            ePOSApplication.setCurrentOrder(order);
            EventBus.getDefault().post(new OrderUIUpdateEvent());

            // The screen id copied is whatever value last set OrderManager.ORDER_SCREEN_ID, for
            // example a table recall's constructor.
            ScreenShowActivity.SHOW_SCREEN_ID_FOR_HANDHELD = OrderManager.ORDER_SCREEN_ID;
        }
    }

}
