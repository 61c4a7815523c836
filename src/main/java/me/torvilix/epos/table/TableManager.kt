/*
 * Singleton that runs table functions, such as changing, merging or transferring tables, through
 * handlers keyed by function ID, plus the order queries they need. setFunction must come first: it
 * stores the active ID and opens the table screen, and execFunction and execOK then forward table
 * picks and the shared data string to that handler. The other methods read orders through the ORM
 * DAO, write through DBService and then push table status to socket clients with
 * WSServer.updateAllTS.
 */
package me.torvilix.epos.table

import android.util.Log

import com.j256.ormlite.dao.GenericRawResults
import com.j256.ormlite.field.DataType

import me.torvilix.epos.data.Order
import me.torvilix.epos.data.Orderitem
import me.torvilix.epos.data.TableStatus
import me.torvilix.epos.db.DAO
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.service.db.DBService
import me.torvilix.epos.service.db.DBServiceType
import me.torvilix.epos.socketio.WSServer
import me.torvilix.epos.table.data.TransferItems
import me.torvilix.epos.table.handler.ChangeTableNoHandler
import me.torvilix.epos.table.handler.ChangeTableNoNewHandler
import me.torvilix.epos.table.handler.MasterTableCreateHandler
import me.torvilix.epos.table.handler.MasterTableResetHandler
import me.torvilix.epos.table.handler.MergeTableHandler
import me.torvilix.epos.table.handler.MergeTableNewHandler
import me.torvilix.epos.table.handler.TransferItemsHandler
import me.torvilix.epos.ui.activity.ScreenShowActivity
import me.torvilix.epos.utils.LogUtils

import org.jgroups.util.Triple

class TableManager {
    /**
     * A handler registered with an ID already present replaces the earlier one.
     */
    private val handlerHashMap = mutableMapOf<Long, ITableHandler>();

    /**
     * Set only by a successful setFunction, and cancelTableFuntion leaves it unchanged.
     */
    private var table_fuction_id = 0L;

    /**
     * Passed as-is to the active handler's handleOK by execOK.
     */
    var data = "";

    private var mode = 0;
    /**
     * The screen that was showing when setFunction succeeded.
     */
    private var lastScreenID = 0L;

    fun getLastScreenID() : Long {
        return lastScreenID;
    }

    /**
     * Registering here means the instance from getInstance already has every handler.
     */
    init{
        register();
    }

    private fun register(){
        registerHandler(ChangeTableNoHandler());
        registerHandler(ChangeTableNoNewHandler());
        registerHandler(TransferItemsHandler());
        registerHandler(MergeTableHandler());
        registerHandler(MergeTableNewHandler());
        registerHandler(MasterTableCreateHandler());
        registerHandler(MasterTableResetHandler());
    }

    companion object{
        private var instance : TableManager? = null;
        @JvmStatic
        fun getInstance() : TableManager {
            if(instance == null){
                instance = TableManager();
            }
            return instance!!;
        }
    }


    fun needHide(){

    }

    /**
     * The cast runs before the handler lookup. An unknown ID or a failed preCheck leaves the
     * active ID and the screen unchanged.
     */
    fun setFunction(fuctionID : Long){
        val activity = ePOSApplication.currentActivity as ScreenShowActivity;
        val handler = handlerHashMap.get(fuctionID);
        if(handler!=null && handler.preCheck()){
            table_fuction_id = fuctionID;
            lastScreenID = ePOSApplication.lastScreenID;
            activity.showScreen(ePOSApplication.TABLE_SCREEN_ID);
        }
    }

    /**
     * This returns to ePOSApplication.lastScreenID, not to the value stored here.
     */
    fun cancelTableFuntion(){
        val activity = ePOSApplication.currentActivity as ScreenShowActivity;
        activity.showScreen(ePOSApplication.lastScreenID);
    }

    private fun registerHandler(handler: ITableHandler){
        handlerHashMap[handler.getFunctionID()] = handler;
    }

    /**
     * Does nothing if no handler is registered under the active ID.
     */
    fun execFunction(ts: TableStatus,  tbl: String){
        val handler = handlerHashMap.get(table_fuction_id);
        handler?.handleTable(ts, tbl);
    }

    fun execOK(){
        val handler = handlerHashMap.get(table_fuction_id);
        handler?.handleOK(data);
    }

    /**
     * Numbers the moved items after the target order's highest index, depth first. For example,
     * with a max of 7, the first item gets 8, its child 9 (parent 8), a grandchild 10 (parent 9),
     * and the next top item 11. Any failure is swallowed and "" is always returned.
     */
    fun transferItems(ti: TransferItems): String{
        try {
            // A null or unparsable newOrderID throws here or at the !! below, which skips the
            // whole transfer.
            val index = ti.newOrderID?.toLong()?.let { getMaxIndex(it) };
            var count = index!! + 1;
            // An empty list means move every item of the old order.
            if(ti.items.size==0){
                val items = DAO.getInstance().getDao(Orderitem::class.java).queryForEq("orderid", ti.oldOrderID);
                ti.items = items as List<Orderitem>;
            }
            LogUtils.e("TEMPTRANSFER", "new size " + ti.items.size);
            // renumber the items after the target order's last index, keeping the parent links
            for (oi in ti.items) {
                oi.itemIndex = count++;
                for (oim in oi.items) {
                    oim.itemIndex = count++;
                    oim.parent_index = oi.itemIndex;
                    for (oml in oim.items) {
                        oml.itemIndex = count++;
                        oml.parent_index = oim.itemIndex;
                    }
                }
            }
            DBService.getInstance().execute(DBServiceType.UPDATE_ORDERITEM_TRANSFER, ti);
            // A failed broadcast is only logged, because the update has already been submitted.
            try{
                WSServer.updateAllTS()
            }catch (e : java.lang.Exception){
                e.printStackTrace();
            }
        }catch(e: Exception){

        }
        return "";
    }

    fun getOpenOrders() : List<Order> {
        val builder = DAO.getInstance().getDao(Order::class.java).queryBuilder();
        builder.where().eq("isClosed", false);
        return builder.query() as List<Order>;
    }

    /**
     * The SQL must return an order ID as its first column, read as LONG, and each ID is loaded
     * separately. On error, the orders loaded so far are returned, and close errors are ignored.
     */
    fun getIssueOrders(sql : String) : List<Order> {
        val res = mutableListOf<Order>()
        val dao = DAO.getInstance().getDao(Order::class.java)
        var results: GenericRawResults<Array<Any>>? = null
        try {
            results = dao.queryRaw(sql, arrayOf(DataType.LONG)) as GenericRawResults<Array<Any>>
            for (os in results) {
                Log.e("HKHK", "get id " + os[0])
                val o = DAO.getInstance().getDao(Order::class.java).queryForId(os[0] as Long) as Order;
                res.add(o);
            }
        } catch (e: Exception) {

        } finally {
            try{
                results!!.close();
            }catch (e : Exception){
            }
        }
        return res;
    }

    /**
     * Open bar-tab orders that have a tab name.
     */
    fun getOpenTabOrders() : List<Order> {
        val builder = DAO.getInstance().getDao(Order::class.java).queryBuilder();
        builder.where().isNotNull("tabname").and().eq("ordertype", Order.BAR_TAB_TYPE).and().eq("isClosed", false);
        return builder.query() as List<Order>;
    }

    @Throws(Exception::class)
    fun getOILineCount(orderid: Long): Long {
        val dao = DAO.getInstance().getDao(Order::class.java);
        val sql = "select count(*) from orderitem where orderid = " + orderid;
        var count = 0L;
        var results: GenericRawResults<Array<Any>>? = null;
        try {
            results = dao.queryRaw(sql, arrayOf(DataType.LONG)) as GenericRawResults<Array<Any>>;
            for (os in results) {
                count = os[0] as Long;
            }
        } catch (e: Exception) {

        } finally {
            results!!.close()
        }
        return count;
    }

    @Throws(Exception::class)
    fun getMaxIndex(orderID: Long): Long {
        val dao = DAO.getInstance().getDao(Order::class.java);
        var maxIndex = 0L;
        val sql = "select MAX(itemIndex) from orderitem where orderid = " + orderID;
        var results: GenericRawResults<Array<Any>>? = null;
        try {
            results = dao.queryRaw(sql, arrayOf(DataType.LONG)) as GenericRawResults<Array<Any>>;
            for (os in results) {
                maxIndex = os[0] as Long;
            }
        } catch (e: Exception) {

        } finally {
            results!!.close();
        }

        return maxIndex;
    }

    /**
     * Sends the order ID, an empty string and the new table ID to DBService. It returns the result
     * as text, or "" if the call throws, and broadcasts only after a successful update.
     */
    fun updateOrder(ts: TableStatus) : String {
        val params = Triple(
            ts.orderID,
            "",
            ts.tableID
        )
        var res = ""
        try {
            res = DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_CHANGE_TABLE_NO_TO_DB, params).toString()
            try{
                WSServer.updateAllTS()
            }catch (e : java.lang.Exception){
                e.printStackTrace();
            }
        } catch (e: java.lang.Exception) {
        } 
        return res;
    }
}
