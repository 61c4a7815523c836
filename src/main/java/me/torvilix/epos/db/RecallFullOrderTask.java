/*
 * Loads one order by ID, through OrderManager on a server terminal or with an ORDER_GET request
 * over WSClient otherwise. After calling updateItems on the order, it posts the order in a
 * ClosedOrderRecalled event. Nothing is posted when the load fails.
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
import me.torvilix.epos.ui.event.ClosedOrderRecalled;

import org.greenrobot.eventbus.EventBus;

public class RecallFullOrderTask  extends AsyncTask<Void, Integer, Boolean> {

    private static HashMap <String, Object>payMap=new HashMap<>();
    long orderID = 0;
    private Order order;

    public RecallFullOrderTask(Long orderID) {
        this.orderID = orderID;
    }



    private Boolean getOrderNet(){
        try {
            order = WSClient.getInstance().execClient("ORDER_GET",
                    new OrderInfo(orderID, new Long(ePOSApplication.termID)), Order.class);
            // An exception from the request or from reading ordertaxs sets orderID to -1 and makes
            // this return false.
            Log.e("HKHK", "order taxs " + order.ordertaxs.size());
            return true;
        } catch (Exception e) {
            orderID = -1L;
        }
        return false;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if(ePOSApplication.IS_SERVER) {
            order = OrderManager.getInstance().getLocalOrder(orderID+"", new Long(ePOSApplication.termID));
            // A missing local order returns false, so onPostExecute only ever works on a non-null
            // order.
            if (order != null) return true;
            else return false;
        }else{
            return getOrderNet();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(aBoolean) {
            order.updateItems();
            EventBus.getDefault().post(new ClosedOrderRecalled(order));
        }
    }
}
