/*
 * Saves an order and all of its child records to the local database, then handles what follows
 * from the save. It writes the order row first, and then its children in a fixed order: items,
 * deletion of voided tenders and financials, tenders, financials, deletion of voided items, taxes,
 * tickets, void logs and pay void logs. Any child without an id either takes the id of a matching
 * stored row or gets a new id from SPIDUtils. After that it unlocks split orders and, when
 * closing, clears table groups and queues an export. Last, it notifies socket clients and may
 * start a backup. setInput must run before call.
 */
package me.torvilix.epos.service.db.callable;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.data.TableGroup;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.event.CopyDBEvent;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.socketio.WSServer;

import org.greenrobot.eventbus.EventBus;
import org.jgroups.util.Triple;

/**
 * Takes an order, an employee and a close flag, and returns the saved order's id. The employee
 * from the input is stored but never read. The staff fields come from ePOSApplication.employee
 * instead.
 */
public class OrderUpdaterServerCheck implements IDBCallable<Triple<Order, Employee, Boolean>, Long> {

    private DateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:SSS");
    private Order order;
    private Employee employee;
    private Boolean close;
    /**
     * Holds the stored copy of the order as it was before this save, or null if the order has not
     * been stored yet.
     */
    private Order savedOrder;

    @Override
    public DBServiceType getType() {
        return DBServiceType.UPDATE_ORDER_TO_DB_SERVER_CHECK;
    }

    @Override
    public void setInput(Triple<Order, Employee, Boolean> input) {
        order = input.getVal1();
        employee = input.getVal2();
        this.close = input.getVal3();
    }

    @Override
    public Long call() throws Exception {
        Log.e("HKHK","begin update order server check");
        // The id is assigned before the lookup, so queryForId always gets a non-null key. A newly
        // assigned id finds no row, which leaves savedOrder null.
        if(this.order.id ==null) {
            this.order.id = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER);
        }

        Log.e("HKHK","try fetching "+order.id);
        savedOrder = (Order)DAO.getInstance().getDao(Order.class).queryForId(order.id);
        Log.e("HKHKHK","call no is "+order.callNo);
        order.lastTime = new Date();
        // A failure while reading the current employee is only logged, so the order can still be
        // saved with its previous last-staff values.
        try {
            order.lastByStaffID = ePOSApplication.employee.recordID;
            if (ePOSApplication.employee != null) {
                order.lastByStaffName = ePOSApplication.employee.LastName;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // keep the close details if the stored order was already closed
        if(savedOrder!=null && savedOrder.isClosed && !order.isClosed){
            order.isClosed = true;
            order.closeByStaffID = savedOrder.closeByStaffID;
            order.closeByStaffName = savedOrder.closeByStaffName;
            order.closeByTermID = savedOrder.closeByTermID;
            order.closeTime = savedOrder.closeTime;
        }

        // The order row is written before any child, so every child saved below can refer to an
        // order id that is already stored. Exceptions from this write are not caught and end
        // call().
        DAO.getInstance().getDao(Order.class).createOrUpdate(order);

        List<Orderitem> existingItems = null;
        // Existing item rows are only loaded when at least one incoming item has no id, because
        // only those items need matching.
        if(hasNewOIItem(order)) {
            existingItems = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", order.id);
        }
        List<Orderitem> ois = order.orderitems == null? new ArrayList<>(): order.orderitems;
        for(int i=0;i<ois.size();i++) {
            Orderitem oi = ois.get(i);
            oi.order = order;
            // Every item in the saved list is marked printed and not new, whatever its earlier
            // state.
            oi.isPrinted = true;
            oi.isNewItem = false;
            if(oi.id == null) {
                boolean found = false;
                if(existingItems!=null && existingItems.size()>0){
                    for(int j=0;j<existingItems.size();j++){
                        Orderitem e = existingItems.get(j);
                        try{
                            // An item without an id takes the id of a stored row with the same
                            // item ID, item index and record time, so sending the same item again
                            // updates that row instead of adding a copy. If the comparison throws,
                            // for example on a null record time, the error is logged and that
                            // stored row is skipped.
                            if( (e.itemID==oi.itemID && e.itemIndex == oi.itemIndex) && e.recordTime.equals(oi.recordTime)){
                                oi.id = e.id;
                                found = true;
                                break;
                            }
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                }
                if(!found) {
                   // This inner check is always true here, because found is false only when no id
                   // was copied.
                   if(oi.id == null  ) {
                       Log.e("HKHK", "nothing found");
                       oi.id = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_ITEM);
                   } }
            }
            DAO.getInstance().getDao(Orderitem.class).createOrUpdate(oi);
        }
        try {
            // Voided tenders are deleted by id before the current tenders are saved. The whole
            // loop sits in one try, so an exception stops the remaining deletes in this list but
            // the save carries on.
            List<OrderTender> orderTenderVoids = order.orderTenderVoids == null ? new ArrayList<>() : order.orderTenderVoids;
            for (int i = 0; i < orderTenderVoids.size(); i++) {
                OrderTender ot = orderTenderVoids.get(i);
                ot.order = order;
                DAO.getInstance().getDao(OrderTender.class).deleteById(ot.id);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            List<OrderFinancial> orderFinancialVoids = order.orderFinancialVoids == null ? new ArrayList<>() : order.orderFinancialVoids;
            for (int i = 0; i < orderFinancialVoids.size(); i++) {
                OrderFinancial ot = orderFinancialVoids.get(i);
                ot.order = order;
                DAO.getInstance().getDao(OrderFinancial.class).deleteById(ot.id);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        List<OrderTender> existingTenders = null;
        if(hasNewOTItem(order)) {
            existingTenders = DAO.getInstance().getDao(OrderTender.class).queryForEq("orderid", order.id);
        }
        // Tenders without an id are matched to stored rows by pay ID and order time. Unmatched
        // ones get a new id from the ORDER_PAY sequence.
        List<OrderTender> OTs = order.orderTenders == null? new ArrayList<>(): order.orderTenders;
        for(int i=0;i<OTs.size();i++) {
            OrderTender oi = OTs.get(i);
            oi.order = order;
            if(oi.id == null) {
                boolean found = false;
                if(existingTenders!=null && existingTenders.size()>0){
                    for(int j=0;j<existingTenders.size();j++){
                        OrderTender e = existingTenders.get(j);
                        try{
                            if(oi.payID == e.payID && oi.orderTime.equals(e.orderTime)){
                                oi.id = e.id;
                                found = true;
                                break;
                            }
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                }
                if(!found) {
                    oi.id = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_PAY);
                }
            }
            DAO.getInstance().getDao(OrderTender.class).createOrUpdate(oi);
        }

        List<OrderFinancial> existingFinancials = null;
        if(hasNewOFItem(order)) {
            existingFinancials = DAO.getInstance().getDao(OrderFinancial.class).queryForEq("orderid", order.id);
        }
        // Financials are matched in the same way as tenders and take ids from the same ORDER_PAY
        // sequence.
        List<OrderFinancial> OFs = order.orderFinancials == null? new ArrayList<>(): order.orderFinancials;
        Log.e("HKHK","ordef fianacial "+OFs.size());
        for(int i=0;i<OFs.size();i++) {
            OrderFinancial oi = OFs.get(i);
            oi.order = order;
            if(oi.id == null) {
                boolean found = false;
                if(existingFinancials!=null && existingFinancials.size()>0){
                    for(int j=0;j<existingFinancials.size();j++){
                        OrderFinancial e = existingFinancials.get(j);
                        try{
                            if(oi.payID == e.payID && oi.orderTime.equals(e.orderTime)){
                                oi.id = e.id;
                                found = true;
                                break;
                            }
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                }
                if(!found) {
                    oi.id = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_PAY);
                }
            }
            DAO.getInstance().getDao(OrderFinancial.class).createOrUpdate(oi);
        }
        List<OrderVoidLog> vls = order.voids == null? new ArrayList<>(): order.voids;
        for(int i=0;i<vls.size();i++){
            OrderVoidLog vl = vls.get(i);
            // This runs after the items were saved, so a void log with a positive id removes the
            // order item row with that same id. A null or non-positive id deletes nothing.
            if(vl.id!=null && vl.id>0){
                DAO.getInstance().getDao(Orderitem.class).deleteById(vl.id);
            }
        }

        // Taxes and tickets are saved as given, with a new id only when they have none. Nothing is
        // matched against stored rows.
        List<OrderTax> otaxes  = order.ordertaxs == null? new ArrayList<>(): order.ordertaxs;
        for(int i=0;i<otaxes.size();i++){
            OrderTax otax = otaxes.get(i);
            otax.order = order;
            if(otax.id == null){
                otax.id = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_TAX);
            }
            DAO.getInstance().getDao(OrderTax.class).createOrUpdate(otax);
        }

        List<Orderticket> tits  = order.ordertickets == null? new ArrayList<>(): order.ordertickets;
        for(int i=0;i<tits.size();i++){
            Orderticket tit = tits.get(i);
            tit.order = order;
            if(tit.id == null){
                tit.id = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_TICKET);
            }
            // Tickets are written through the Orderticket DAO.
            DAO.getInstance().getDao(Orderticket.class).createOrUpdate(tit);
        }

        long lastVoidLogID = 0L;
        // This loop goes over the same void list as the item delete above. It assigns ids and
        // saves each log after the deletes are done.
        for(int i=0;i<vls.size();i++){
            OrderVoidLog vl = vls.get(i);
            vl.order = order;
            vl.isPrinted = true;
            if(vl.voidID == null){
                vl.voidID = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_VOID);
            }
            if(vl.id == null){
                // A void log with no id gets the negated current millis, so the id stays negative.
                // Within one save each new id is kept below the previous one, so they stay distinct.
                vl.id = Math.min(-1L*System.currentTimeMillis(), lastVoidLogID - 1);
                lastVoidLogID = vl.id;
            }
            DAO.getInstance().getDao(OrderVoidLog.class).createOrUpdate(vl);
        }

        List<OrderPayVoidLog> pvls = order.payVoids == null? new ArrayList<>(): order.payVoids;
        for(int i=0;i<pvls.size();i++){
            OrderPayVoidLog pvl = pvls.get(i);
            pvl.order = order;
            if(pvl.voidID == null){
                pvl.voidID = SPIDUtils.getInstance().nextIDForTag(IDType.ORDER_VOID);
            }
            // The pay void log is saved first, and then any financial with the same id is deleted.
            // These deletes run after the financials loop, so a financial that is in both lists
            // ends up removed.
            DAO.getInstance().getDao(OrderPayVoidLog.class).createOrUpdate(pvl);
            //delete financial on client
            if(pvl.id!=null){
                DAO.getInstance().getDao(OrderFinancial.class).deleteById(pvl.id);
            }
        }
        Long splitID = order.splitID;
        if(splitID!=null && splitID>0){
            // Every order with the same split id has the lock bit cleared from its status. For
            // example, if the bit position were 3, the mask would be 8 and a status of 13 would
            // become 5. Other bits are kept.
            String q = "UPDATE ordermain set status = status & ~" + ((int) Math.pow(2, Order.TS_IS_LOCKED))+" WHERE splitid = "+order.splitID;
            try {
                DAO.getInstance().getDao(Order.class).executeRaw(q);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(close) {
            try {
                // The LIKE patterns match the table id at the start, middle or end of the
                // comma-separated tblIDs. For table 7 they match "7,9", "3,7,9" and "3,7", but not
                // "17,9".
                String sql = "DELETE FROM TableGroup WHERE (  tblIDs LIKE '" + order.tableID + ",%'" +
                        " OR " +
                        "tblIDs LIKE '%," + order.tableID + ",%'" +
                        " OR " +
                        "tblIDs LIKE '%," + order.tableID + "' ) ";
                DAO.getInstance().getDao(TableGroup.class).executeRaw(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
            WBOExportUtils.getInstance().export(order);
            if (!ePOSApplication.skipUploadToWBO) {
                // Unless uploads are skipped, pending export jobs are replaced by one empty entry,
                // after the order itself was passed to the exporter.
                ePOSApplication.exportJobs.clear();
                ePOSApplication.exportJobs.put("");
            }
        }
        try {
            // Socket clients are notified on every save, closed or not. A failure here is logged
            // and does not change the returned id.
            WSServer.updateAllTS();
        }catch (Exception e){
            e.printStackTrace();
        }
        // A backup event is posted only when this terminal is the server and a backup is flagged
        // as needed.
        if( ePOSApplication.NEED_BACK  && ePOSApplication.IS_SERVER) {
            Log.e("HKHK","backup sales db");
            EventBus.getDefault().post(new CopyDBEvent());
        }
        Log.e("HKHK","getting id "+order.id);
        return new Long(order.id);
    }
    /**
     * Returns true as soon as one item has a null id. An empty or null list returns false, and an
     * exception while scanning is logged and also gives false.
     */
    private boolean hasNewOIItem(Order order){
        try {
            List<Orderitem> test = order.orderitems == null ? new ArrayList<Orderitem>() : order.orderitems;
            for (int i = 0; i < test.size(); i++) {
                if (test.get(i).id == null)
                    return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Works the same way as hasNewOIItem, but for tenders. A false result leaves existingTenders
     * null, so no matching takes place.
     */
    private boolean hasNewOTItem(Order order){
        try {
            List<OrderTender> test = order.orderTenders == null? new ArrayList<OrderTender>(): order.orderTenders;
            for(int i=0;i<test.size();i++) {
                if( test.get(i).id== null)
                    return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Works the same way as hasNewOIItem, but for financial rows.
     */
    private boolean hasNewOFItem(Order order){
        try {
            List<OrderFinancial> test = order.orderFinancials == null ? new ArrayList<OrderFinancial>() : order.orderFinancials;
            for (int i = 0; i < test.size(); i++) {
                if (test.get(i).id == null)
                    return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
