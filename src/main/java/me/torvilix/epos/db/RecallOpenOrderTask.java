/*
 * Loads the open orders into the shared ePOSApplication.recallOrders list, removes the order
 * currently being edited, and then opens RecallActivity or shows a "No Check Found" dialog. A
 * server terminal reads the orders from TableManager; any other terminal sends
 * "ORDER_GET_ALL_OPEN_ORDER" through WSClient. Steps run in a fixed order: onPreExecute clears the
 * shared list, doInBackground replaces it and then filters it, and onPostExecute decides what to
 * show. Any exception in the background rebuilds the DAO and returns false, and then nothing is
 * shown.
 */
package me.torvilix.epos.db;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.table.TableManager;
import me.torvilix.epos.ui.activity.RecallActivity;

public class RecallOpenOrderTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Passed unchanged to RecallActivity as the "RECALLTYPE" extra.
     */
    int type;
    int requestCode;
    List<Order> results;

    public RecallOpenOrderTask(int type, int requestCode) {
        this.type = type;
        this.requestCode = requestCode;
    }

    private boolean getLocal() {
        ePOSApplication.recallOrders = TableManager.getInstance().getOpenOrders();
        return true;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            if (ePOSApplication.IS_SERVER) {
                getLocal();
            } else {
                ePOSApplication.recallOrders = (List<Order>) WSClient.getInstance().execClientList("ORDER_GET_ALL_OPEN_ORDER", null, Order.class);
            }
            // Runs after the list is assigned, so the filter applies to whichever source filled
            // it; an exception here also ends in the false path.
            processCurrentOrder();
            return true;
        } catch (Exception e) {
            DAO.getInstance().rebuild();
            return false;
        }
    }


    @Override
    protected void onPreExecute() {
        ePOSApplication.recallOrders.clear();
    }

    /**
     * Drops the current order from the recall list so it is not offered back to the user. For
     * example, with list ids [5, 7, 9] and a current id of 7, index 1 is removed and the list
     * becomes [5, 9].
     */
    private void processCurrentOrder() {
        Order current = ePOSApplication.getCurrentOrder();
        // An order with no id has not been stored yet, so it cannot appear in the list and the
        // scan is skipped.
        if(current.id != null) {
            Log.e("W-BO", "current id " + current.id);
            if (ePOSApplication.recallOrders != null && ePOSApplication.recallOrders.size() > 0) {
                for(int i = 0, j = ePOSApplication.recallOrders.size(); i < j; i++) {
                    Order o = ePOSApplication.recallOrders.get(i);
                    Log.e("W-BO", "each id " + o.id + " "+(o.id.longValue() == current.id.longValue()));
                    // Ids are compared with longValue because == on two Long objects compares
                    // references, not values.
                    if(o.id.longValue() == current.id.longValue()) {
                        ePOSApplication.recallOrders.remove(i);
                        Log.e("W-BO", "total > " + ePOSApplication.recallOrders.size());
                        // Only the first match is removed; stopping here also avoids going on with
                        // an index that the removal has shifted.
                        break;
                    }
                }
            }
        }

        Log.e("W-BO", "total > " + ePOSApplication.recallOrders.size());
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        if (succeed) {
            // A list that becomes empty after the filter shows the dialog, for example when the
            // only open order is the current one.
            if (ePOSApplication.recallOrders != null && ePOSApplication.recallOrders.size() > 0) {
                try {
                    Intent intent = new Intent(ePOSApplication.currentActivity, RecallActivity.class);
                    intent.putExtra("RECALLTYPE", type);
                    ePOSApplication.currentActivity.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    new MaterialDialog.Builder(ePOSApplication.currentActivity)
                        .content("\n\nNo Check Found!\n\n")
                        .contentGravity(GravityEnum.CENTER)
                        .buttonsGravity(GravityEnum.CENTER)
                        .neutralText("Close")
                        .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
