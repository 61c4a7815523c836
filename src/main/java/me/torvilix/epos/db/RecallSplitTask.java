/*
 * Fetches one order by id and installs it as the application's order, then refreshes the order
 * view. A server terminal reads it through OrderManager's local lookup; any other terminal
 * requests it with "ORDER_GET" through WSClient. The updateSplit flag given at construction
 * chooses whether the refresh also redraws the splits.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.utils.LogUtils;

public class RecallSplitTask extends AsyncTask<Void, Integer, Boolean> {
    private final static String TAG="WSWS";

    long orderID=0;
    /**
     * When true, onPostExecute calls updateOrderWithSplits instead of updateOrder; the
     * one-argument constructor leaves it false.
     */
    private boolean updateSplit = false;
    public RecallSplitTask(Long id) {
        this.orderID=id;
        updateSplit = false;
    }

    public RecallSplitTask(Long id, Boolean updateSplit) {
        this.orderID=id;
        this.updateSplit = updateSplit;
    }

    private Order order;
    private Boolean getOrderNet() {
        try {
            OrderInfo orderInfo = new OrderInfo(orderID, new Long(ePOSApplication.termID));
            order = WSClient.getInstance().execClient("ORDER_GET", orderInfo, Order.class);
            return true;
        }catch(Exception e){
            LogUtils.e(TAG, "error " + e.toString());
            // The failure is logged and the id set to -1; the false result skips all UI updates.
            orderID=-1;
            return false;
        }

    }
    @Override
    protected Boolean doInBackground(Void... params) {
        if(ePOSApplication.IS_SERVER) {
            // The local lookup takes the id as a string and counts a null result as failure.
            order = OrderManager.getInstance().getLocalOrder(orderID + "", new Long(ePOSApplication.termID));
            if(order!=null){
                return true;
            }else{
                return false;
            }
        }else{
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
        if(succeed){
            if(order!=null) {
                // Items are refreshed before setOrder, so the view refreshes that follow already
                // see the updated order.
                order.updateItems();
                ePOSApplication.setOrder(order);
                if(updateSplit){
                    UIManager.updateOrderWithSplits();
                }else {
                    UIManager.updateOrder();
                }
            }
        }

    }

}
