/*
 * Loads one page of closed orders into ClosedOrderListActivity.recallOrders, then posts a
 * ClosedOrderFound event with the page index and the page count. getSQL builds the query from the
 * search text and OrderManager.closed_order_type. loadOrder runs it against the local ORMLite
 * database on a server terminal, or otherwise sends the SQL text to the server with
 * ORDER_GET_ALL_ISSUE_ORDER. A negative idx marks a first load, which also counts the matching
 * rows so the page count can be worked out.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.io.IOException;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.ui.activity.ClosedOrderListActivity;
import me.torvilix.epos.ui.event.ClosedOrderFound;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

public class RecallClosedOrderTask extends AsyncTask<Void, Integer, Boolean> {

    public String toSearch;
    public int idx;
    /**
     * Page size: page n covers rows n*14 through n*14+13, so idx 2 gives LIMIT 28,14.
     */
    private final int PAGING = 14;
    public long totalRecord = 0;
    String TAG = "SQLSQL";
    public RecallClosedOrderTask(String toSearch, int idx) {
        this.toSearch = toSearch;
        this.idx = idx;
    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // A first load counts rows only for closed_order_type 0. Any other type fixes
            // totalRecord at 1, which gives a page count of 1. The first load then fetches page 0.
            if(idx < 0){
                if(OrderManager.closed_order_type == 0){
                    totalRecord = getCount(getSQL(true, -1));
                }else totalRecord = 1;
                loadOrder(getSQL(false,0));
            }
            else{
                loadOrder(getSQL(false, idx));
            }
            return true;
        } catch (Exception e) {
            // On failure the DAO is rebuilt and false is returned, but onPostExecute still posts
            // the event with whatever totalRecord holds.
            Log.e("HKHK", "error recall closed order "+e);
            DAO.getInstance().rebuild();
            return false;
        }
    }

    private void loadOrder(String sql) {
        if(ePOSApplication.IS_SERVER) {
            loadOrderLocal(sql);
        }else {
            loadOrderNet(sql);
        }
    }

    private void loadOrderNet(String sql){
        try {
            Log.e("HKHK", "get issues order from server " );
            // The list is cleared before the request, so if the request throws, the activity is
            // left with an empty list rather than the previous page.
            ClosedOrderListActivity.recallOrders.clear();
            ClosedOrderListActivity.recallOrders = WSClient.getInstance().execClientList("ORDER_GET_ALL_ISSUE_ORDER", sql,Order.class);
        } catch (Exception e) {
            Log.e("HKHK", "get issues order error " + e);
        }
    }

    private void loadOrderLocal(String sql) {
        GenericRawResults<Object[]> rawResults = null;
        try {
            LogUtils.e(TAG, "load ing sql " + sql);
            // The raw query returns only ids, read as LONG, and each row then costs one queryForId
            // to load the full Order.
            rawResults = DAO.getInstance().getDao(Order.class)
                    .queryRaw(sql, new DataType[]{DataType.LONG});
            ClosedOrderListActivity.recallOrders.clear();
            for (Object[] os : rawResults) {
                LogUtils.e(TAG, "loading " + os[0]);
                Order o = (Order) DAO.getInstance().getDao(Order.class).queryForId(os[0]);
                ClosedOrderListActivity.recallOrders.add(o);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "something wrong " + e);

        } finally {
            try {
                rawResults.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private long getCount(String sql) {
        GenericRawResults<Object[]> rawResults = null;
        long cnt = 0;
        try {
            rawResults = DAO.getInstance().getDao(Order.class)
                    .queryRaw(sql, new DataType[]{DataType.LONG});

                Object[] resultArray = rawResults.getFirstResult();
                // The count is the first column of the first row, parsed from its string form. Any
                // error leaves it at 0.
                cnt = new Long(resultArray[0].toString());

        } catch (Exception e) {
            LogUtils.e(TAG, "cnt errpr " + e.getMessage());
        } finally {
            try {
                rawResults.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.e(TAG,"cnt is " + cnt);
        return cnt;
    }


    private String getSQL(boolean forCount, int idx){

        String sql = "";

        // Search text overrides the type filters. It matches as a substring in most columns but
        // only as a suffix of id, so "12" matches id 112 but not 120.
        if(toSearch.length() > 0){
            // quotes doubled so the search text stays inside the SQL literals
            String search = toSearch.replace("'", "''");
            sql = "select "+(forCount ? "count(id)":"id")+" from ordermain " +
                    " where ( id like '%"+search+"' " +
                    "OR "+" closeByStaffName like '%"+search+"%' "+
                    "OR "+" tableName like '%"+search+"%' "+
                    "OR "+" tableID like '%"+search+"%' "+
                    "OR "+" tabName like '%"+search+"%' "+
                    "OR "+" startTime like '%"+search+"%' "+
                    "OR "+" closeTime like '%"+search+"%' "+
                    "OR "+" ordertotal like '%"+search+"%' "+
                    "OR "+" subtotal like '%"+search+"%') "+
                    "AND isclosed = 1 "+
                    " Order By id DESC "+
                    (idx >=0 ? "LIMIT "+(idx * PAGING)+","+PAGING:"");
        }
        else if(OrderManager.closed_order_type == 2){//closed orders without any tender payment
            // The type 2 and type 1 queries have no ORDER BY or LIMIT, so the whole result comes
            // back as one page. Their count form wraps the id query in an IN subquery.
            sql = "select id from ordermain where id not in (Select distinct orderid from orderpay WHERE istender =1) and isclosed = 1";
            if(forCount){
                sql = "select count(*) from ordermain where ordermain.id in ("+sql+")";
            }
        }
        else if(OrderManager.closed_order_type == 1){//closed orders whose tenders don't add up to the total
            // Keeps closed orders whose tender payments sum to something other than ordertotal;
            // for example, a total of 20.00 with tenders of 15.00 is listed. An order with no
            // tender row has nothing to join, so it never appears here.
            sql = "select ordermain.id  from ordermain,orderpay where ordermain.id = orderpay.orderid and orderpay.istender = 1 and ordermain.isclosed =1  group by ordermain.id having (ordertotal-sum(orderpay.total)) != 0";
            if(forCount){
                sql = "select count(*) from ordermain where ordermain.id in ("+sql+")";
            }
        }else{
            sql = "select "+(forCount ? "count(id)":"id")+" from ordermain " +
                    " where isclosed = 1 "+
                    " Order By id DESC "+
                    (idx >=0 ? "LIMIT "+(idx * PAGING)+","+PAGING:"");
        }


        LogUtils.e(TAG, "sql is " + sql);
        return sql;

    }


    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        try {
            // The page count is totalRecord divided by 14, rounded up; for example, 30 records
            // give 2 + 1 = 3 pages.
            EventBus.getDefault().post( new ClosedOrderFound(idx, ((totalRecord / PAGING) + (totalRecord % PAGING == 0 ? 0 : 1)) ));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
