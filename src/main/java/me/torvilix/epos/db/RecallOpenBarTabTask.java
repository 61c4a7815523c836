/*
 * Loads the open bar-tab orders into the shared ePOSApplication.recallOrders list, then on the UI
 * thread either opens RecallActivity or shows a "No Check Found" dialog. A server terminal reads
 * the orders from TableManager; any other terminal asks the server through WSClient with the
 * "ORDER_GET_ALL_OPEN_TAB" command. onPreExecute clears the shared list before the background step
 * swaps in a new list, so recallOrders must be non-null when the task starts. If the background
 * step throws, the DAO is rebuilt, the task returns false and nothing is shown.
 */
package me.torvilix.epos.db;

import android.content.Intent;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.table.TableManager;
import me.torvilix.epos.ui.activity.RecallActivity;

public class RecallOpenBarTabTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Passed unchanged to RecallActivity as the "RECALLTYPE" extra.
     */
    int type;
    /**
     * Request code for startActivityForResult, so the calling activity can tell this result apart.
     */
    int requestCode;
    List<Order> results;

    public RecallOpenBarTabTask(int type, int requestCode) {
        this.type = type;
        this.requestCode = requestCode;
    }

    /**
     * Replaces the shared list reference rather than filling the list cleared in onPreExecute; the
     * caller ignores the true it returns.
     */
    private boolean getLocal() {
        ePOSApplication.recallOrders = TableManager.getInstance().getOpenTabOrders();
        return true;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            if (ePOSApplication.IS_SERVER) {
                getLocal();
            } else {
                ePOSApplication.recallOrders = (List<Order>) WSClient.getInstance().execClientList("ORDER_GET_ALL_OPEN_TAB", null, Order.class);
            }

            return true;
        } catch (Exception e) {
            // After the rebuild, the false result makes onPostExecute skip both the activity and
            // the dialog.
            DAO.getInstance().rebuild();
            return false;
        }
    }


    @Override
    protected void onPreExecute() {
        ePOSApplication.recallOrders.clear();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        if (succeed) {
            // A null or empty list takes the dialog branch, so RecallActivity only opens when
            // there is at least one order to pick.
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
