/*
 * Finds the open order for a table on a background thread, then hands its ID to RecallTableTask to
 * show it on a screen. A progress indicator is shown before the work and hidden after it. On a
 * server terminal the order comes from OrderManager's local check, and on a client terminal from a
 * TBL_GET request over WSClient. A false result shows a retry alert instead of opening anything.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.socketio.data.TableInfo;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class OpenTableTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * screenID is unboxed into a primitive long field, so passing null throws NullPointerException
     * here. orderID starts at -1 to mean no order has been found yet.
     */
    public OpenTableTask(ScreenShowActivity activity, String tableID, long guests, Long screenID) {

        this.tableID = tableID;
        orderID = -1L;
        this.screenID = screenID;
        this.guests = guests;
    }

    String tableID;
    Long orderID;
    String TAG = "WSWS";
    long screenID = 0;
    Long guests = null;

    @Override
    protected void onPreExecute() {
        try {
            ePOSApplication.currentActivity.showProgressNew();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        TableInfo i = new TableInfo(tableID, Integer.valueOf(ePOSApplication.termID), ePOSApplication.employee);
        // A null IS_SERVER is handled the same as server mode.
        if (ePOSApplication.IS_SERVER == null || ePOSApplication.IS_SERVER) {//server here
            OrderInfo f = OrderManager.getInstance().checkLocalOrderID(i);
            if(f==null){
                return false;
            }
            else{
                orderID = f.orderID;
            }
        } else {

            return checkNetOrderID();
        }
        return true;
    }

    private Boolean checkNetOrderID() {
        try {
            orderID = -1L;
            OrderInfo i = WSClient.getInstance().execClient("TBL_GET", new TableInfo(tableID, Integer.valueOf(ePOSApplication.termID), ePOSApplication.employee), OrderInfo.class);
            // A reply ID of zero or less leaves orderID at -1 but still counts as success, so
            // RecallTableTask is started with -1.
            if (i.getOrderID() > 0L) {
                try {
                    orderID = i.getOrderID();
                } catch (NumberFormatException e) {
                    orderID = -1L;
                }
            }
            return true;
        } catch (Exception e) {
        }
        // Any failure of the request, including a null reply, ends here, and onPostExecute then
        // shows the retry alert.
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean orderInfo) {
        try {
            ePOSApplication.currentActivity.hideProgressNew();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (orderInfo == true) {
            new RecallTableTask(orderID, screenID, null).execute();
        } else {
            UIManager.alert("Server Error, Please Retry!");
        }

    }
}
