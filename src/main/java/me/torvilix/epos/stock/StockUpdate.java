/*
 * Serializable body of a STOCK_SET request: the item ID, the quantity and forceQty. forceQty
 * defaults to false and mirrors the forceQty argument of StockManager.updateQty.
 */
package me.torvilix.epos.stock;

import java.io.Serializable;

public class StockUpdate implements Serializable {
    public Long itemid;
    public Double qty;
    public boolean forceQty = false;
    public StockUpdate(){}
    public StockUpdate(Long itemid, Double qty, boolean forceQty) {
        this.itemid = itemid;
        this.qty = qty;
        this.forceQty = forceQty;
    }
}
