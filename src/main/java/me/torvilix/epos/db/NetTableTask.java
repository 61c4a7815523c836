/*
 * Fetches a table's order over the socket client in the background, then on the main thread starts
 * a RecallTableTask for that order when its status is NEW or NORMAL. The constructor only stores
 * the table ID, guest count and screen ID.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.socketio.data.OrderStatus;
import me.torvilix.epos.socketio.data.TableInfo;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;

public  class NetTableTask extends AsyncTask<Void, Integer, OrderInfo> {

    private String TAG = "NETTABLETASK";

    String tableID;
    Long orderID;

    Long guests = null;
    long screenID = 0;

    public NetTableTask(ScreenShowActivity activity, String tableID, long guests, Long screenID) {

        this.tableID = tableID;
        orderID = -1L;
        this.screenID = screenID;
        this.guests = guests;
    }




    @Override
    protected void onPreExecute() {

    }

    @Override
    protected OrderInfo doInBackground(Void... params) {

        try {
            // The request carries the table ID, the terminal ID parsed from ePOSApplication.termID
            // and the current employee. A non-numeric terminal ID or any client failure is caught
            // and turns into a null result.
            return WSClient.getInstance().execClient("TBL_GET", new TableInfo(tableID, Integer.valueOf(ePOSApplication.termID), ePOSApplication.employee), OrderInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(OrderInfo orderInfo) {

        // A null result from a failed request ends the task with no follow-up.
        if (orderInfo == null) {
            return;
        }
        LogUtils.e(TAG, "geg status " + orderInfo.toString());
        // NEW and NORMAL both recall the returned order on the stored screen; any other status
        // starts no task.
        if (orderInfo.getStatus() == OrderStatus.NEW) {
            new RecallTableTask(orderInfo.getOrderID(), screenID, null).execute();
        } else if (orderInfo.getStatus() == OrderStatus.LOCKED) {
          System.out.println();
        } else if (orderInfo.getStatus() == OrderStatus.NORMAL) {
            new RecallTableTask(orderInfo.getOrderID(), screenID, null).execute();

        }

    }
}
