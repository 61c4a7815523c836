/*
 * Loads an existing order by ID, merges the terminal's current unsaved order into it, and makes
 * the merged order the application's current order. In the background the order is read from
 * OrderManager on a server terminal, or fetched with ORDER_GET over WSClient on a client. After a
 * successful load, the current order is closed and written back if it has a non-null id. On the
 * main thread, onPostExecute optionally switches screen, appends the current order and sets the
 * result on ePOSApplication.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;

import java.util.HashMap;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.utils.LogUtils;

public class RecallBarTabToAddTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "WSWS";
    private static HashMap <String, Object>payMap=new HashMap<>();

    long orderID = 0;
    String tab = "";
    private long screenID = 0L;
    private Order order;
    private Order appendUnsavedOrder;

    public RecallBarTabToAddTask(Long orderID, long showScreen, Order currentOrder) {

        this.orderID = orderID;
        screenID = showScreen;
       this.appendUnsavedOrder= currentOrder;

    }


    /**
     * A failed request sets orderID to -1 and returns false, so onPostExecute changes nothing on
     * screen.
     */
    private Boolean getOrderNet(){
        try {
            order = WSClient.getInstance().execClient("ORDER_GET", new OrderInfo(orderID, new Long(ePOSApplication.termID)), Order.class);
            closeUnsavedOrderifNeeded();
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "error " + e.toString());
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
            if (order != null){
                closeUnsavedOrderifNeeded();
                return true;
            }else return false;
        }else{
            return getOrderNet();
        }
    }

    /**
     * Runs only after the target order has loaded, and acts only on a current order with a
     * non-null id. The write goes to DBService on a server terminal or to ORDER_ONLY_UPDATE on a
     * client. Errors are printed and do not change the task's result.
     */
    private void closeUnsavedOrderifNeeded() {
        try{
            if(appendUnsavedOrder!=null && appendUnsavedOrder.id!=null ){
                appendUnsavedOrder.closeOrder(ePOSApplication.employee);
                if(ePOSApplication.IS_SERVER) {
                    DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_ONLY_TO_DB,appendUnsavedOrder);
                }
                else {
                    WSClient.getInstance().execClient("ORDER_ONLY_UPDATE",appendUnsavedOrder, Long.class);

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(aBoolean)
            if(order!=null){

                // A screenID of 0 or less keeps the current screen.
                if(screenID > 0L)
                    UIManager.showScreen(screenID);
                order.updateItems();
                // updateItems is called both before and after appendOrder, so the second call also
                // covers the appended items.
                if(appendUnsavedOrder!=null){
                    order.appendOrder(appendUnsavedOrder);
                    order.updateItems();

                }
                ePOSApplication.setOrder(order);


            }

    }
}
