/*
 * Saves an order off the UI thread and then handles what follows on the UI thread. When this
 * terminal is the server it writes the order into the local database; otherwise it sends the order
 * over the socket client. The constructors fix the order, the employee and whether the save closes
 * the order. doInBackground signs closing orders with whichever fiscal services are enabled, then
 * picks saveLocal or saveNet. Both save paths fill in missing ids, call numbers, staff and tab
 * names, queue print jobs and record the last split id in shared application state. onPostExecute
 * reads that state and the toPrintOrder copy to print the work order, then moves on to a fresh
 * order, a remaining split or a logout; on failure it alerts the user and, for the server's
 * on-screen order, runs handleBadTable.
 */
package me.torvilix.epos.db;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.ObjectUtils;
import me.torvilix.epos.OrderManager;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.Utils;
import me.torvilix.epos.connect.fiskaltrust.FiskalTrustManager;
import me.torvilix.epos.connect.fiskaltrust.it.RequestMode;
import me.torvilix.epos.connect.fiskaly.FISManager;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.event.OrderCloseEvent;
import me.torvilix.epos.fiscal.ItalyFiscalPrint;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.hardware.printing.ToTicket;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.UpdateOrderInfo;
import me.torvilix.epos.ui.DialogUtils;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.utils.BitUtils;
import me.torvilix.epos.utils.FileUtils;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.jgroups.util.Triple;

/**
 * Takes no input and publishes no progress; the Boolean result is true when the order was stored
 * or had nothing to store.
 */
public class SaveOrderTask extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Builds the timestamp in the backup file name written by handleBadTable, giving a name ending
     * in -corrupted- followed by year-month-day-hour-minute-second and .db.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    /**
     * toPrintOrder stays null unless saveLocal takes a deep copy for printing after the save;
     * onPostExecute prints that copy in preference to the live order.
     */
    Order order, toPrintOrder = null;
    Employee employee;
    /**
     * True when this save also closes the order, which triggers fiscal signing, marks the order
     * closed and records the closing staff.
     */
    private boolean close;
    /**
     * isFailedCard turns the order into a bar tab named from its id; noTable only decides which
     * failure alert onPostExecute shows.
     */
    private boolean isFailedCard, noTable;
    /**
     * Caps the attempts in saveLocal, and each failed attempt rebuilds the DAO before the next
     * try.
     */
    private int MAX_RETRY = 3;
    private int retry = 0;
    /**
     * Receives the Fiskaly transaction result on a closing save and starts out empty.
     */
    private String fis_result = "";
    /**
     * When true, work orders are queued during the save; when false, printing waits for
     * onPostExecute, so only an order that was stored gets printed.
     */
    private boolean printNow = false;

    private static int cnt = 0;

    private String TAG = "WSWS";


    /**
     * With close set, this constructor calls closeOrder on the order right away, before the task
     * runs; isFailedCard is false.
     */
    public SaveOrderTask(Order order, Employee employee, boolean close) {
        this.order = order;
        this.close = close;
        this.employee = employee;
        this.isFailedCard = false;

        if (close) {
            order.closeOrder(employee);
        }
    }

    /**
     * Unlike the first constructor, this one does not call closeOrder even when close is true.
     */
    public SaveOrderTask(Order order, Employee employee, boolean close, boolean isFailedCard) {
        this.order = order;
        this.toPrintOrder = null;
        this.close = close;
        this.employee = employee;
        this.isFailedCard = isFailedCard;
        this.fis_result = "";
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Order order = this.order;
        // A new order with no items has nothing to store, so the task reports success without
        // signing or saving.
        if (order.id == null && order.isEmpty()) {
            return Boolean.TRUE;
        }
        // Fiscal signing runs only for closing saves and before either save path; the two services
        // are checked separately, so both run if both flags are set.
        if (close) {
            if(ePOSApplication.isFiskaly){
                fis_result = FISManager.INSTANCE.tx(this.order);
            }
            if(ePOSApplication.isFiskalTrust){
                FiskalTrustManager.getInstance().sign(this.order, RequestMode.MODE_SALE);
            }
        }
        // The server terminal writes to its own database, and every other terminal sends the order
        // over the socket client.
        if (ePOSApplication.IS_SERVER)
            return saveLocal();
        else {
            return saveNet();
        }
    }

    /**
     * Merges plain repeats of an item into its first occurrence: a combinable item whose itemID
     * was already seen adds its qty to the first one and is removed. For example, three unsaved
     * lines of item 7 with qty 1 each become one line with qty 3. Items that are not combinable
     * stay in place and never enter the map.
     */
    private void consolidateItem(Order order) {
        List<Orderitem> orderitems = order.orderitems;
        List<Orderitem> toRemove = new ArrayList<>();
        HashMap<Long, Orderitem> map = new HashMap<>();
        for (int i = 0; i < orderitems.size(); i++) {
            Orderitem item = orderitems.get(i);
            if (isCombinable(item)) {
                if (map.containsKey(item.itemID)) {
                    toRemove.add(item);
                    Orderitem olditem = map.get(item.itemID);
                    olditem.qty += item.qty;
                } else {
                    map.put(item.itemID, item);
                }
            }
        }
        // Removal waits until after the loop so the index-based walk over the same list is not
        // disturbed.
        order.orderitems.removeAll(toRemove);
    }

    /**
     * Items with a modifier level above zero, with sub-items or with a stored id are kept as
     * separate lines.
     */
    private boolean isCombinable(Orderitem item) {
        return item.modifierLevel <= 0 && item.getSubitem().size() <= 0 && item.id == null;
    }

    private Boolean saveNet() {
        try {

            // A start staff id of 1 or less counts as unset, so the saving employee becomes the
            // starter; with a null employee the exception is swallowed and the fields are left
            // unchanged.
            if (order.startByStaffID <= 1) {
                try {
                    order.startByStaffID = employee.recordID;
                    order.startByStaffName = employee.FirstName;
                } catch (Exception e) {
                }
            }
            // status may be null on a new order; setting it to 0 gives the bit operation below a
            // value to work on.
            if (order.status == null) order.status = 0L;

            order.status = BitUtils.setBit(order.status,Order.TS_IS_LOCKED,false);

            order.lastTime = order.startTime;
            order.setStatusBit(Order.TS_IS_LOCKED, false);

            LogUtils.e(TAG, "must before have id " + order.id);

            // A new order first gets its id from the server through ORDER_ONLY_UPDATE, because the
            // failed-card tab name below is built from that id.
            if (order.id == null) {
                order.id = WSClient.getInstance().execClient("ORDER_ONLY_UPDATE", order, Long.class);

            }

            LogUtils.e(TAG, "must have id " + order.id);

            // A call number is given only once: the terminal id followed by the next CALLNO
            // counter, right-adjusted to three places with 0. For example, terminal 2 and counter
            // 5 give 2005.
            if (ePOSApplication.PRINT_CALL_NO) {
                if (order.callNo == null || order.callNo.length() == 0) {
                    long l = SPIDUtils.getInstance().nextIDForTag(IDType.CALLNO);
                    order.callNo = ePOSApplication.termID + StringUtil.rightAdjust("" + l, 3, "0");
                }
            }
            // A failed card payment turns the order into a bar tab named CHK: followed by its id
            // right-adjusted to four places.
            if (isFailedCard) {
                order.tabName = "CHK:" + StringUtil.rightAdjust(order.id + "", 4);
                order.orderType = new Long(Order.BAR_TAB_TYPE);
            }

            if (close) {
                if (ePOSApplication.WWL_MODE) {
                    ePOSApplication.lastOrder = order;
                }
                order.isClosed = true;

                // With fiskaltrust on, this path queues no print at close; in WWL mode a ticket is
                // queued instead of a work order.
                if (printNow && !ePOSApplication.isFiskalTrust) {
                    if (ePOSApplication.WWL_MODE) {
                        HardwareManager.getHM(ePOSApplication.context).addJob
                                (ToTicket.getToPrint(order));
                    } else {
                        HardwareManager.getHM(ePOSApplication.context).addJob
                                (ToPrint.getToPrint(order, PrintMode.PRINT_WORK_ORDER));
                    }
                }

                // Closing staff are recorded only when an employee was given; otherwise the close
                // fields keep their earlier values.
                if (employee != null) {
                    order.closeByStaffID = employee.recordID;
                    order.closeByStaffName = employee.FirstName + " " + employee.LastName;
                }
            } else {
                if (printNow) {
                    HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_WORK_ORDER));
                }

                order.isClosed = false;
                // An open order that is not a table order and has no tab name becomes a bar tab
                // named after the employee. A null employee throws here, and the save returns
                // false.
                if (order.orderType != Order.TABLE_TYPE) {
                    if (order.tabName == null || order.tabName.length() == 0) {
                        order.tabName = employee.FirstName + " " + employee.LastName;
                        order.orderType = new Long(Order.BAR_TAB_TYPE);
                    }
                }
            }

            order.updateDiscAmt();

            // The split id is kept in application state only for orders that are neither table nor
            // tab; onPostExecute reads it to recall a remaining split.
            if(order.splitID !=null && order.isNotTableOrTab()){
                ePOSApplication.lastSplitID = order.splitID;
            }else {
                ePOSApplication.lastSplitID = null;
            }

            UpdateOrderInfo info = new UpdateOrderInfo();
            info.order = order;
            info.employee = employee;
            info.close = close;
            // A null id from ORDER_UPDATE counts as failure; any exception in this method is
            // logged and also returns false, which leads to the retry alert in onPostExecute.
            Long id = WSClient.getInstance().execClient("ORDER_UPDATE", info, Long.class);
            if(id!=null) {
                if (close) {
                    // The Italian fiscal export runs only after the server has confirmed a closing
                    // save.
                    if (ePOSApplication.isItaly) {
                        ItalyFiscalPrint.exportFile(this.order);
                    }
                }
                return Boolean.TRUE;
            }else{
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            Log.e(TAG, "saveorder task error" + e.toString());
            return Boolean.FALSE;
        }

    }

    /**
     * Applies the same preparation as saveNet but stores into the local database, trying up to
     * MAX_RETRY times. A failed attempt starts over with the order as the earlier attempt left it;
     * because the call number and id are already set, they are not assigned again.
     */
    private Boolean saveLocal() {
        retry = 0;
        while (retry < MAX_RETRY) {
            try {

                if (order.startByStaffID <= 1) {
                    try {
                        order.startByStaffID = employee.recordID;
                        order.startByStaffName = employee.FirstName;
                    } catch (Exception e) {
                    }
                }

                order.lastTime = order.startTime;
                order.setStatusBit(Order.TS_IS_LOCKED, false);

                // If fetching a new id fails, the error is printed and the save goes on with a
                // null id.
                if (order.id == null) {
                    try {
                        order.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (ePOSApplication.PRINT_CALL_NO) {
                    if (order.callNo == null || order.callNo.length() == 0) {
                        long l = SPIDUtils.getInstance().nextIDForTag(IDType.CALLNO);
                        order.callNo = ePOSApplication.termID + StringUtil.rightAdjust("" + l, 3, "0");
                    }
                }
                if (isFailedCard) {
                    order.tabName = "CHK:" + StringUtil.rightAdjust(order.id + "", 4);
                    order.orderType = new Long(Order.BAR_TAB_TYPE);
                }

                if (close) {
                    if (ePOSApplication.WWL_MODE) {
                        ePOSApplication.lastOrder = order;
                    }
                    order.isClosed = true;

                    // Without printNow, a closing save queues a ticket at once in WWL mode or with
                    // fiskaltrust. The copy is taken before the closing staff fields are set and
                    // before the database update.
                    if (printNow) {
                        if (ePOSApplication.WWL_MODE || ePOSApplication.isFiskalTrust) {
                            HardwareManager.getHM(ePOSApplication.context).addJob(ToTicket.getToPrint(order));
                        } else {
                            HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_WORK_ORDER));
                        }
                    } else {
                        if (ePOSApplication.WWL_MODE) {
                            HardwareManager.getHM(ePOSApplication.context)
                                    .addJob(ToTicket.getToPrint(order));
                        }
                        // copy kept for the work order printed after the save
                        toPrintOrder = (Order) ObjectUtils.makeDeepCopy(order);
                        if (ePOSApplication.isFiskalTrust) {
                            HardwareManager.getHM(ePOSApplication.context).addJob(ToTicket.getToPrint(order));
                        }
                    }

                    if (employee != null) {
                        order.closeByStaffID = employee.recordID;
                        order.closeByStaffName = employee.FirstName + " " + employee.LastName;
                    }
                } else {
                    if (printNow) {
                        HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_WORK_ORDER));
                    } else {
                        // The copy is taken before the tab name and discount updates below, so the
                        // later work order shows the order as it arrived.
                        toPrintOrder = (Order) ObjectUtils.makeDeepCopy(order);
                        checkOrder(toPrintOrder);

                    }

                    order.isClosed = false;
                    if (order.orderType != Order.TABLE_TYPE) {
                        if (order.tabName == null || order.tabName.length() == 0) {
                            order.tabName = employee.FirstName + " " + employee.LastName;
                            order.orderType = new Long(Order.BAR_TAB_TYPE);
                        }
                    }
                }

                order.updateDiscAmt();
                if(order.splitID !=null && order.isNotTableOrTab()){
                    ePOSApplication.lastSplitID = order.splitID;
                }else{
                    ePOSApplication.lastSplitID = null;
                }
                // The order, the employee and the close flag go to the database service together
                // as one Triple.
                DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_TO_DB, new Triple<>(order, employee, close));
                // getRefundTotal sums only lines with negative qty, so it is 0 or less; for
                // example, lines of -2.50 and -1.00 give -3.50, which is written through
                // UPDATE_FUNCTION_LOG.
                Double d = getRefundTotal(order);
                if(d<0) {
                    DBService.getInstance().execute(DBServiceType.UPDATE_FUNCTION_LOG
                            , new Triple<>(2013, "Refund", d));
                }
                if (close) {
                    if (ePOSApplication.isItaly) {
                        ItalyFiscalPrint.exportFile(order);
                    }
                }
                return Boolean.TRUE;
            } catch (Exception e) {
                // Any failure rebuilds the DAO before the next attempt, and the third failure
                // returns false.
                Log.e(TAG, "" + e.getMessage());
                DAO.getInstance().rebuild();
                retry++;
                if (retry >= MAX_RETRY) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onPreExecute() {
        // The progress indicator is shown only when the saved order is the one on screen, so saves
        // of other orders leave the UI alone.
        if (isCurrentOrder()) {
            UIManager.showProgressNew();
        }
    }

    private void checkOrder(Order order) {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (isCurrentOrder()) {
            UIManager.hideProgressNew();
        }
        if (result) {
            // The work order is printed here unless it was printed during the save, or unless this
            // is a client terminal that leaves work-order printing to the server.
            if(!printNow &&(ePOSApplication.IS_SERVER || !ePOSApplication.WO_PRINT_JOB_BY_SERVER)) {
                // The deep copy from saveLocal is used when present; saveNet takes no copy, so on
                // that path the live order is printed.
                if (toPrintOrder != null) {
                    checkOrder(toPrintOrder);
                    HardwareManager.getHM(ePOSApplication.context).addJob
                        (ToPrint.getToPrint(toPrintOrder, PrintMode.PRINT_WORK_ORDER));
                } else {
                    HardwareManager.getHM(ePOSApplication.context).addJob
                        (ToPrint.getToPrint(order, PrintMode.PRINT_WORK_ORDER));
                }
            }
            // Moving the screen on happens only in fast-food mode and only for the order on
            // screen.
            if (ePOSApplication.IS_FAST_FOOD && isCurrentOrder()) {
                if (close) {

                    ePOSApplication.lastOrder = order;
                    EventBus.getDefault().post(new OrderCloseEvent(order));
                    Log.e("HKHK", "employee name logout " + ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.jobCode.LogoutAfterTrans);
                    // Logout after the sale is forced either by configuration or by the job code's
                    // LogoutAfterTrans flag.
                    if (ePOSApplication.FORCE_LOGOUT_AFTER_SALE ||
                            (employee != null && employee.jobCode.LogoutAfterTrans != null && ePOSApplication.employee.jobCode.LogoutAfterTrans)) {
                        // While a split group is in progress on a terminal that is not handheld,
                        // the first remaining split is recalled instead of logging out; logout
                        // happens once no split remains.
                        if(ePOSApplication.lastSplitID!=null && !ePOSApplication.IS_HAND_HELD) {
                            Long remainSplitID = OrderManager.getInstance().getFirstSplits(ePOSApplication.lastSplitID);
                            Log.e("W-BO", "remain id is " + remainSplitID);
                            if (remainSplitID != null) {
                                new RecallSplitTask(remainSplitID, true).execute();
                            } else {
                                ePOSApplication.logout();
                            }
                        }else{
                            Log.e("W-BO", "logout1");
                            ePOSApplication.logout();
                        }
                    } else {
                        Log.e("HKHK", "logout2");
                        // Without logout, a remaining split is recalled and the method returns;
                        // otherwise a fresh order is prepared for the employee, passing true when
                        // the order belonged to a split group.
                        if(ePOSApplication.lastSplitID!=null) {
                            Long remainSplitID = OrderManager.getInstance().getFirstSplits(ePOSApplication.lastSplitID);
                            if(remainSplitID!=null){
                                new RecallSplitTask(remainSplitID, true).execute();
                                return;
                            }
                            new InitOrder4ScreenTask(employee.recordID, true).execute();
                        }else {
                            new InitOrder4ScreenTask(employee.recordID, false).execute();
                        }
                    }

                } else {
                    // After an open order is saved, the same logout rule applies; otherwise the
                    // employee's order screen is initialised again.
                    if (ePOSApplication.FORCE_LOGOUT_AFTER_SALE ||
                            (employee != null && employee.jobCode.LogoutAfterTrans != null && ePOSApplication.employee.jobCode.LogoutAfterTrans)) {
                        logout(null);
                    } else {
                        new InitOrder4ScreenTask(employee.recordID, true,false).execute();
                    }
                }
            }
        } else {
            // On the server, a failed save of the on-screen order is treated as a damaged
            // database, and handleBadTable runs before the alert.
            if (isCurrentOrder() && ePOSApplication.IS_SERVER) {
                try {
                    handleBadTable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(noTable){
                UIManager.alert("Please Select Table !", 20000);
            }else {
                UIManager.alert("Update Error , Please Retry!", 20000);
            }

        }
    }

    /**
     * Copies the sales database file to a timestamped corrupted backup, then drops each table
     * listed in DatabaseHelper.classes except the class named ID. SQL errors on single tables are
     * printed and skipped, and the app restarts when the user dismisses the notice dialog. Any
     * other exception ends the sequence and is only printed.
     */
    private void handleBadTable() {
        try {
            Class[] ts = DatabaseHelper.classes;
            Log.e("DELDEL", "all table " + ts.length);
            FileUtils.copy(new File("/sdcard/wellpos-sales.db")
                    , new File("/sdcard/wellpos-sales-corrupted-" + df.format(new Date()) + ".db"));

            for (int i = 0; i < ts.length; i++) {
                Class<?> t = ts[i];
                if (t.getSimpleName().equalsIgnoreCase("ID")) {
                    continue;
                }
                Dao dao = DAO.getInstance().getDao(t);
                String sql = "DROP TABLE " + dao.getTableName();
                Log.e("DELDEL", " sql " + sql);
                try {
                    dao.executeRaw(sql);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            Log.e("DELDEL", "all table droped");
            Dialog d = DialogUtils.getMsgDialog(ePOSApplication.currentActivity, "Bad DB Format, File Backuped!");
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Utils.restart();
                }
            });
            d.show();

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * An empty unsaved order counts as current; otherwise its id must equal the id of the
     * application's current order.
     */
    private boolean isCurrentOrder(){
        boolean flag = true;
        if(order.id==null && order.isEmpty()){
            return true;
        }
        if (order == null || order.id == null || !order.id.equals(ePOSApplication.getCurrentOrder().id)) {
            flag=false;
        }
        return flag;
    }

    /**
     * Sums linetotal over lines with negative qty and passes the sum through BeeScale.getValue; a
     * null item list passes 0.
     */
    private double getRefundTotal(Order order){
        double total = 0;
        List<Orderitem> orderitemlist = order.orderitems;
        if(orderitemlist!=null){
            for(int i=0; i<orderitemlist.size(); i++){
                Orderitem ot = orderitemlist.get(i);
                if(ot.qty<0){
                    total += ot.linetotal;
                }
            }
        }
        return BeeScale.getValue(total);
    }

    /**
     * The View argument is not read, and onPostExecute passes null.
     */
    public void logout(View view){
        ePOSApplication.logout();
    }

}
