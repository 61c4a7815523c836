/*
 * Checks whether a table already has an open order before the current order is moved onto it. The
 * background step queries the Order DAO for open orders on the given table id and collects their
 * non-null table ids. On the UI thread, any match shows a "Table Already Opened!" dialog.
 * Otherwise the current order's tableID is set and the order is either saved through SaveOrderTask
 * or shown again through UIManager.updateOrder, depending on cmd. If the query throws, the DAO is
 * rebuilt and onPostExecute does nothing.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.DialogUtils;
import me.torvilix.epos.ui.UIManager;

public class CheckTableIDStatusTask extends AsyncTask<Void, Integer, Boolean> {

    String tableID;
    /**
     * The query matches tableid against tableID, so every collected entry equals tableID; only
     * whether the list is empty matters.
     */
    List<String> tableIDs = new ArrayList<String>();
    private Context context;
    String cmd;
    /**
     * cmd is compared to CMD_SAVE ignoring case; any other value, including CMD_CHANGE_ONLY or
     * null, takes the updateOrder path.
     */
    public static String CMD_CHANGE_ONLY = "CMD_CHANGE_ONLY";
    public static String CMD_SAVE = "CMD_SAVE";

    public CheckTableIDStatusTask(Context context, String tableID, String cmd) {
        super();
        this.context = context;
        this.tableID = tableID;
        this.cmd = cmd;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            QueryBuilder<Order, Long> orderQ = DAO.getInstance().getDao(Order.class).queryBuilder();
            // An order counts as open while isclosed is null or false (saved orders hold false);
            // only open orders on this table are matched.
            com.j256.ormlite.stmt.Where<Order, Long> open = orderQ.where();
            open.or(open.isNull("isclosed"), open.eq("isclosed", false)).and().eq("tableid", tableID);
            List<Order> orders = orderQ.query();
            for ( int i = 0; i < orders.size(); i++){
                String tblID = orders.get(i).tableID;
                if ( tblID != null)
                    this.tableIDs.add(tblID);
            }
        } catch (Exception e) {
            // Returning false makes onPostExecute skip both the dialog and the assignment.
            DAO.getInstance().rebuild();
            return false;
        }
        return true;
    }

    /**
     * Builds a selector that shows yellow while pressed and color c otherwise. The empty state set
     * matches every state, so it must be added after the pressed state, or the pressed color would
     * never be chosen.
     */
    private StateListDrawable createDrawableSelector(int c) {
        ColorDrawable pressedColor = new ColorDrawable(Color.YELLOW);
        ColorDrawable normalColor = new ColorDrawable(c);

        StateListDrawable drawables = new StateListDrawable();
        drawables.addState(new int[]{android.R.attr.state_pressed}, pressedColor);
        drawables.addState(new int[]{}, normalColor);

        return drawables;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            if (this.tableIDs.size() > 0) {
                // For example, if one open order is already on table "5", tableIDs has one entry,
                // the dialog is shown, and the current order is left unchanged.
                DialogUtils.getMsgDialog(context, "Table Already Opened!").show();
            } else {
                Order order = ePOSApplication.getCurrentOrder();
                order.tableID = tableID;
                if ( CMD_SAVE.equalsIgnoreCase(cmd)) {
                    SaveOrderTask saveT = new SaveOrderTask(order, ePOSApplication.employee, true);
                    saveT.execute();
                } else {
                    UIManager.updateOrder();
                }
            }
        }
    }

}
