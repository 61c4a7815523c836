/*
 * Inserts or updates one StockQty row and reports the result as a timestamp.
 */
package me.torvilix.epos.service.db.callable;

import me.torvilix.epos.data.StockQty;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;

public class StockQtyUpdater implements IDBCallable<StockQty, Long> {

    StockQty sq = null;

    @Override
    public DBServiceType getType() {
        return DBServiceType.UPDATE_STOCK_QTY;
    }

    @Override
    public void setInput(StockQty input) {
        this.sq = input;
    }

    @Override
    public Long call() throws Exception {
        // On success it returns the current time in milliseconds. Any exception is caught and -1
        // is returned, so callers can tell failure from the sign of the result.
        try {
            DAO.getInstance().getDao(StockQty.class).createOrUpdate(sq);
            long time = System.currentTimeMillis();
            return time;
        }catch (Exception e){
            return -1l;
        }
    }
}
