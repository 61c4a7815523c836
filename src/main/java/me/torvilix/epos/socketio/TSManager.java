/*
 * Handles table and order status for the socket layer. Order updates, table unlocks and
 * single-order saves go to DBService, each under its own request type. Open orders are read from
 * ordermain into TableStatus objects, which can also be returned as JSON. The NETCHECK setting,
 * loaded once into a static flag, picks which update type updateOrder sends.
 */
package me.torvilix.epos.socketio;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.TableStatus;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.socketio.data.UpdateOrderInfo;
import me.torvilix.epos.utils.BitUtils;
import me.torvilix.epos.utils.SettingsUtils;

import org.jgroups.util.Triple;

public class TSManager {


    private static HashMap<String, Object> payMap = new HashMap<>();


    /**
     * The static block replaces this default with the NETCHECK setting, which also defaults to
     * true, when the class loads.
     */
    public static boolean NETWORK_UPDATE_SERVER_CHECK = true;
    static{
        NETWORK_UPDATE_SERVER_CHECK = SettingsUtils.getValue("NETCHECK", true);
    }


    public static void changeNo(OrderInfo info){

    }

    /**
     * Always returns 1, whether or not printing or the database request fails, because errors are
     * only logged.
     */
    public static Long updateOrder(UpdateOrderInfo info){
        try {
            // Printing sits in its own try, so a printing failure does not stop the database
            // update.
            if(ePOSApplication.WO_PRINT_JOB_BY_SERVER) {
                try {
                    HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(info.order, PrintMode.PRINT_WORK_ORDER));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            if(NETWORK_UPDATE_SERVER_CHECK){
                // The order, employee and close flag go to the DB service together as one Triple.
                DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_TO_DB_SERVER_CHECK, new Triple<>(info.order, info.employee, info.close));
            }else {
                DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_TO_DB, new Triple<>(info.order, info.employee, info.close));

            }
        }catch(Exception e){
            Log.e("HKHK", "update order error " + e.getMessage());
        }
        return 1l;
    }

    /**
     * Clears the locked bit on the caller's TableStatus and sends its orderID, new status and 1L.
     * Any exception returns false without logging.
     */
    public static boolean unlockTable(TableStatus t){
        try{
            t.status = BitUtils.setBit(t.status, Order.TS_IS_LOCKED, false);
            DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_STATUS_TO_DB, new Triple<Long, Long,Long>(t.orderID, t.status,1L));
            return true;
        }catch(Exception e){
        }
        return false;
    }


    /**
     * Gets a new id from the DB service when the order has none, then saves the order. Returns
     * null if getting the id fails.
     */
    public static Long updateOrderOnly(Order order){
        try {
            Log.e("TSTS", "order id check null " + order.id);
            if(order.id == null){
                order.id = (Long)DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
            }
            DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_ONLY_TO_DB, order);
        }catch(Exception e){
            e.printStackTrace();
        }
        return order.id;
    }


    private static String TAG = "WSWS";

    /**
     * fastjson turns an empty list into "[]".
     */
    public static String getTSS(){
        return JSON.toJSONString(getAllTS());
    }
    /**
     * Returns one TableStatus per open order with a table id or tab name, highest id first. After
     * a query error it returns only the rows read so far.
     */
    public static List<TableStatus> getAllTS(){
        List<TableStatus> result = new ArrayList<>();
        Dao dao;
        GenericRawResults<Object[]> cs = null;
        try {
            dao = DAO.getInstance().getDao(Order.class);
            // The select's column order must match the DataType array and the indexes read below;
            // for example, orderTotal is column 4, read as a DOUBLE.
            cs = dao.queryRaw(
                    "select tableid,status,usingTermID,id,orderTotal,lastTime,guests,tabName,startTime from ordermain where isclosed = 0 AND  (tableid  is not null or tabName is not null) order by id DESC",
                    new DataType[]{DataType.STRING, DataType.LONG, DataType.LONG, DataType.LONG, DataType.DOUBLE,DataType.STRING,
                            DataType.LONG,
                            DataType.STRING,
                            DataType.STRING}
            );
            Iterator<Object[]> resultIterator = cs.iterator();
            while (resultIterator.hasNext()) {
                Object[] orderR = resultIterator.next();
                TableStatus table = new TableStatus();
                table.tableID = (String)orderR[0];
                table.orderID = (Long)orderR[3];
                table.status = (Long)orderR[1];
                table.termID = (Long)orderR[2];
                table.tab = (String)orderR[7];
                table.ordTotal = (Double)orderR[4];
                table.time = (String)orderR[5];
                table.guestCount = (Long)orderR[6];
                table.startTime = (String)orderR[8];
                // If lastTime is null or empty, startTime is used instead.
                if(table.time == null || table.time.length() == 0){
                    table.time = table.startTime;
                }
                result.add(table);
            }
        } catch (Exception e) {
            Log.e("AUTO","eror "+e.getMessage());
        }finally {
            // Closing in finally releases the raw results even after an error.
            if(cs != null){
                try {
                    cs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
