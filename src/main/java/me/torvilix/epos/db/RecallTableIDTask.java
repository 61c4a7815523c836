/*
 * Finds the open order on a given table in the local ORMLite database, loads its items, taxes,
 * tickets, tenders and financials, and installs it with ePOSApplication.setOrder. The pending
 * quantity entry is cleared whatever the outcome. When no open order exists, or any step throws
 * (which also rebuilds the DAO), a "Table ... not found!" message dialog appears on the given
 * context.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.DialogUtils;

public class RecallTableIDTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Static filter map shared by all instances; it is cleared and then refilled with the order id
     * and tender flag before each pair of queries.
     */
    private static HashMap<String, Object> payMap = new HashMap<>();
    private Context context;
    /**
     * Compared against the tableid column, and repeated in the not-found message.
     */
    String tableID = null;
    public RecallTableIDTask(Context context, String tableID) {
        this.context = context;
        this.tableID = tableID;
    }

    @Override
    protected void onPreExecute() {
    }
    private Order order;
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            QueryBuilder builder = DAO.getInstance().getDao(Order.class).queryBuilder();
            // A null or false isclosed marks an open order; if several are open on the table, only
            // the first row returned is used.
            com.j256.ormlite.stmt.Where open = builder.where();
            open.or(open.isNull("isclosed"), open.eq("isclosed", false)).and().eq("tableid", this.tableID);
            List list = builder.query();
            if (list != null && list.size() > 0) {
                // The first row returned is taken as the table's order.
                order = (Order) list.get(0);
                order.orderitems = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", order.id);
                order.ordertaxs = DAO.getInstance().getDao(OrderTax.class).queryForEq("orderid", order.id);
                order.ordertickets = DAO.getInstance().getDao(Orderticket.class).queryForEq("orderid", order.id);
                payMap.clear();
                payMap.put("orderid", order.id);
                payMap.put("isTender", true);
                order.orderTenders = DAO.getInstance().getDao(OrderTender.class).queryForFieldValues(payMap);
                // put overwrites the true value, so this query returns only the non-tender rows of
                // the same order.
                payMap.put("isTender", false);
                order.orderFinancials = DAO.getInstance().getDao(OrderFinancial.class).queryForFieldValues(payMap);
                List<Orderitem> lst = order.orderitems;
                // Items loaded from the database are flagged as not new.
                for (int i = 0; i < lst.size(); i++) {
                    lst.get(i).isNewItem = false;
                }
                return true;
            }else{
                return false;
            }
        }catch(Exception e){
            DAO.getInstance().rebuild();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        // ePOSApplication.qty is reset before the outcome is checked, so a quantity typed before
        // the recall is dropped even when the table is not found.
        ePOSApplication.qty = "";
        if(succeed){
            if(order!=null) {
                ePOSApplication.setOrder(order);
            }
        }else{
            // Shown on both an empty result and an exception, since each returns false.
            DialogUtils.getMsgDialog(context, "Table "+tableID + " not found!").show();
        }

    }

}
