/*
 * Works out stock levels per item and saves them as the next opening stock. genReport fills the
 * shared static stockMaps from three queries, merging rows by item ID through addStockStatus, then
 * passes the values to the exporter. The three queries give opening quantities from the status -1
 * stock take, quantities sold since that take, and quantities from all other stock records.
 * printReport prints whatever stockMaps holds, so it shows the last genReport result.
 * closeDailyStock runs genReport, deletes every stock and stock item row, and saves the closing
 * quantities as a new status -1 take, which the next genReport reads as its opening stock.
 */
package me.torvilix.epos.report;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.Stock;
import me.torvilix.epos.data.StockItem;
import me.torvilix.epos.data.StockStatus;
import me.torvilix.epos.data.StockStatusHolder;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.module.StockStatusExporter;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;

public class StockStatusReport {
    /**
     * Static, so all instances and callers share one map keyed by item ID.
     */
    public static HashMap<Long, StockStatus> stockMaps = new HashMap();

    public StockStatusReport() {
    }

    public void genReport() {
        try {
            // Clearing first stops quantities from an earlier run from being added again through
            // addStockStatus.
            stockMaps.clear();
            Dao stockDao = DAO.getInstance().getDao(Stock.class);
            // Status -1 marks the opening stock take written by closeDailyStock; its item
            // quantities become openQty.
            String sql = "SELECT stockitem.itemid,stockitem.itemname,stockitem.itemqty from stock ,stockitem where  stock.id = stockitem.stockid AND stock.status = -1";
            Log.e("HKHKSS", "sql " + sql);
            GenericRawResults rawResults = stockDao.queryRaw(sql, new DataType[]{DataType.LONG, DataType.STRING, DataType.INTEGER});
            Iterator iterator = rawResults.iterator();

            StockStatus sp;
            while (iterator.hasNext()) {
                Object[] openRow = (Object[]) iterator.next();
                sp = new StockStatus();
                sp.itemID = ((Long) openRow[0]).longValue();
                sp.name = (String) openRow[1];
                sp.openQty = ((Integer) openRow[2]).intValue();
                addStockStatus(sp);
            }

            rawResults.close();
            // Sales are summed over the items rung up since the opening stock was taken (all of them
            // when there is none), so items that a close already counted are not taken off again.
            rawResults = stockDao.queryRaw("SELECT itemid,name,sum(qty) from orderitem where recordtime > ifnull((select max(taketime) from stock where status = -1), '') group by itemid", new DataType[]{DataType.LONG, DataType.STRING, DataType.INTEGER});
            iterator = rawResults.iterator();

            while (iterator.hasNext()) {
                Object[] saleRow = (Object[]) iterator.next();
                sp = new StockStatus();
                sp.itemID = ((Long) saleRow[0]).longValue();
                sp.name = (String) saleRow[1];
                sp.saleQty = ((Integer) saleRow[2]).intValue();
                addStockStatus(sp);
            }

            rawResults.close();
            // Every stock record that is not the opening take adds its item quantities to tranQty,
            // which raises closeQty.
            rawResults = stockDao.queryRaw("SELECT stockitem.itemid,stockitem.itemname,stockitem.itemqty from stock,stockitem where  stock.id = stockitem.stockid AND stock.status != -1", new DataType[]{DataType.LONG, DataType.STRING, DataType.INTEGER});
            iterator = rawResults.iterator();

            while (iterator.hasNext()) {
                Object[] tranRow = (Object[]) iterator.next();
                sp = new StockStatus();
                sp.itemID = ((Long) tranRow[0]).longValue();
                sp.name = (String) tranRow[1];
                sp.tranQty = ((Integer) tranRow[2]).intValue();
                addStockStatus(sp);
            }

            rawResults.close();
            StockStatusExporter ex = new StockStatusExporter();
            ex.exportStockStatus(new ArrayList<>(stockMaps.values()));
        } catch (Exception e) {
            // A failure is only logged; stockMaps keeps whatever was merged before it, and the
            // export is skipped.
            Log.e("HKHKSS", "error  " + e.toString());
        }

    }

    public void printReport() {
        StockStatusHolder holder = new StockStatusHolder();
        holder.allSS = new ArrayList(stockMaps.values());
        // Sorts a copy of the map values by StockStatus's natural ordering; the map itself is
        // unchanged.
        Collections.sort(holder.allSS);
        // Printing is handed to the hardware manager as a queued job.
        HardwareManager.getHM(ePOSApplication.context).addJob(holder);
    }

    public void closeDailyStock() {
        // genReport handles its own errors, so this method goes on with whatever stockMaps then
        // holds.
        this.genReport();

        try {
            DAO.getInstance().getDao(Stock.class);
            // Every stock and stock item row is deleted, transfers included, so the saved close
            // becomes the only record and later transfers count from zero.
            DAO.getInstance().getDao(Stock.class).executeRawNoArgs("DELETE FROM stock");
            DAO.getInstance().getDao(StockItem.class).executeRawNoArgs("DELETE FROM stockitem");
            Collection allSS = stockMaps.values();
            Stock s = new Stock();
            // The header id is the current time in milliseconds. It is set before the items are
            // built so that each item can point to it through stockID.
            s.id = System.currentTimeMillis();
            s.stockItems = new ArrayList();
            // Needs a logged-in employee; if ePOSApplication.employee is null, this line throws
            // and the error is rethrown below.
            s.approvedByID = ePOSApplication.employee.recordID;
            s.status = -1L;
            s.shopID = ePOSApplication.SHOPID;
            s.termID = ePOSApplication.termID;
            s.type = "CLOSE STOCK";
            s.takeTime = new Date();
            Iterator iterator = allSS.iterator();

            while (iterator.hasNext()) {
                StockStatus tmp = (StockStatus) iterator.next();
                StockItem si = new StockItem();
                // The id comes from the stock-take item counter, so items created within the same
                // millisecond get distinct ids.
                si.id = SPIDUtils.getInstance().nextIDForTag(IDType.STOCKTAKE_ITEM);
                si.stockID = s.id;
                si.itemID = tmp.itemID;
                si.itemName = tmp.name;
                // The closing quantity becomes the item quantity of the new opening take.
                si.itemQty = tmp.closeQty;
                DAO.getInstance().getDao(StockItem.class).create(si);
            }

            DAO.getInstance().getDao(Stock.class).create(s);
        } catch (Exception e) {
            // The header is saved after its items. Any failure in this block reaches the caller as
            // an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges a partial row into the entry for its item ID. The first row seen for an item sets the
     * name; later rows only add their quantities.
     */
    private void addStockStatus(StockStatus st) {
        StockStatus target = stockMaps.get(Long.valueOf(st.itemID));
        if (target == null) {
            target = new StockStatus();
            target.itemID = st.itemID;
            target.name = st.name;
            stockMaps.put(Long.valueOf(st.itemID), target);
        }

        target.openQty += st.openQty;
        target.saleQty += st.saleQty;
        target.tranQty += st.tranQty;
        // closeQty is recomputed on every merge, so it matches the totals so far, e.g. open 10,
        // sold 3 and transferred 2 gives 9.
        target.closeQty = target.openQty - target.saleQty + target.tranQty;
    }
}
