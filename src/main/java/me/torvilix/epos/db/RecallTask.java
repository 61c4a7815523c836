/*
 * Builds the shared ePOSApplication.recallOrders list for one recall type, then opens
 * RecallActivity or reports that nothing was found. On a background thread it clears the list and
 * fills it with all orders of the type, read locally on a server terminal or fetched over the
 * network otherwise. It then removes the order currently open. onPostExecute reads the same shared
 * list, so it sees the result of those steps only after they finish.
 */
package me.torvilix.epos.db;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.RecallActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class RecallTask extends AsyncTask<Void, Integer, Boolean> {
    private ScreenShowActivity context;
    int type;
    int requestCode;

    List<Order> results;

    /**
     * type chooses which orders are listed and is passed on as "RECALLTYPE". requestCode is handed
     * to startActivityForResult so the caller can recognise this recall's result.
     */
    public RecallTask(ScreenShowActivity _context, int _type, int _requestCode) {
        this.context = _context;
        this.type = _type;
        this.requestCode = _requestCode;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Cleared first so that entries from an earlier recall never remain, even when this
            // fetch fails.
            ePOSApplication.recallOrders.clear();

            results = new ArrayList<>();

            if(ePOSApplication.IS_SERVER) {
                results = OrderManager.getInstance().getAllOrders(this.type);
            }else {
                results = OrderManager.getInstance().getNetAllOrders(this.type);
            }


            // A failure here, such as null results, is ignored and leaves the list empty, so
            // onPostExecute shows the no-check dialog.
            try {
                ePOSApplication.recallOrders.addAll(results);
            } catch(Exception e){

            }

            this.processCurrentOrder();

            return Boolean.TRUE;
        } catch (Exception e) {
            // Any other failure rebuilds the DAO and returns FALSE, and then onPostExecute shows
            // nothing.
            DAO.getInstance().rebuild();
            return Boolean.FALSE;
        }

    }

    // drops the order that is currently open from the recall list
    private void processCurrentOrder(){
        Order currentOrder = ePOSApplication.getCurrentOrder();
        // An order without an id removes nothing.
        if(currentOrder.id != null){
            Log.e("W-BO","current id "+currentOrder.id);
            List<Order> orders = ePOSApplication.recallOrders;
            if(orders != null && orders.size() > 0){
                for(int i = 0 ; i < orders.size(); i++){
                    Order order = orders.get(i);
                    Log.e("W-BO","each id "+ order.id+" "+(order.id.longValue() == currentOrder.id.longValue()));
                    // Ids are compared by value, not as Long objects. Only the first match is
                    // removed, and the loop stops because removal shifts later indices.
                    if(order.id.longValue() == currentOrder.id.longValue()){
                        ePOSApplication.recallOrders.remove(i);
                        Log.e("W-BO","total > "+ePOSApplication.recallOrders.size());
                        break;
                    }
                }
            }
        }
        Log.e("W-BO","total > "+ePOSApplication.recallOrders.size());
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // If the current order was the only match, the list is now empty and the dialog
            // appears instead of RecallActivity.
            if(ePOSApplication.recallOrders != null && ePOSApplication.recallOrders.size() > 0) {
                Intent i = new Intent(this.context, RecallActivity.class);
                i.putExtra("RECALLTYPE", this.type);
                this.context.startActivityForResult(i, requestCode);
            }else{
                new MaterialDialog.Builder(context)
                        .content("\n\nNo Check Found!\n\n")
                        .contentGravity(GravityEnum.CENTER)
                        .buttonsGravity(GravityEnum.CENTER)
                        .neutralText("Close")
                        .show();
            }
        }
    }
}
