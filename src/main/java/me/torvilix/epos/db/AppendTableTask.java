/*
 * Moves an order onto a table and then recalls that table. The constructor notes whether the order
 * had no id yet. On the server, the background step asks DBService for a new id if needed, clears
 * the tab name, sets the table fields and the table order type, and writes the order to the
 * database. On a client, it makes the same field changes, sends the order over WSClient, and takes
 * the returned Long as the order's id. If that succeeds, onPostExecute starts a RecallTableTask.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;

import com.litesuits.android.log.Log;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.ui.UIManager;

public class AppendTableTask extends AsyncTask<Void, Integer, Boolean> {
    Order order = null;
    Long screenLink;
    String tbl;
    boolean isNewOrder = false;

    public AppendTableTask(Order order,String tbl, Long screenLink) {
        super();
        this.order = order;
        this.screenLink = screenLink;
        this. tbl = tbl;
        // Checked here, before doInBackground can assign an id, so the flag records the order's
        // state when the task was built.
        if ( order.id == null )
            isNewOrder = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if ( ePOSApplication.IS_SERVER) {
            try {
                if ( order.id == null )
                    order.id = (Long) (DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null));

                if ( order.tabName != null )
                    order.tabName = null;
                // The chained assignment gives both tableName and tableID the value of tbl.
                order.tableName = order.tableID = tbl;
                order.orderType = (long) Order.TABLE_TYPE;
                DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_ONLY_TO_DB, order);
            } catch ( Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                if ( order.tabName != null )
                    order.tabName = null;
                order.orderType = (long) Order.TABLE_TYPE;
                order.tableName = order.tableID = tbl;
                if ( order.id != null)
                    Log.e("TSTS", "befoere send id " + order.id);
                // The id returned by the server replaces the local one, even for an order that
                // already had an id.
                this.order.id = WSClient.getInstance().execClient("ORDER_ONLY_UPDATE", order, Long.class);

            }catch ( Exception e){
                UIManager.alert("Server Error");
                Log.e("TSTS", "error " +e.getMessage());
                return false;
            }
            Log.e("TSTS", "GOT ID IS " +order.id);
        }
        return true;
    }


    @Override
    protected void onPostExecute(Boolean success) {
        if ( success)
            new RecallTableTask( order.id, screenLink, isNewOrder ? order : null).execute();
    }

}
