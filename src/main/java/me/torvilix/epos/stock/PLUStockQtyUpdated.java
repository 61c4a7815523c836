/*
 * Pairs one item ID with its new stock quantity.
 */
package me.torvilix.epos.stock;

public class PLUStockQtyUpdated {
    public long itemID;
    public double newQty;

    public PLUStockQtyUpdated(long itemID, double newQty) {
        this.itemID = itemID;
        this.newQty = newQty;
    }
}
