/*
 * One ORMLite row of the stockqty table, keyed by item id, holding the quantity still available;
 * instances sort by itemID.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The quantity left of a limited-quantity item.
 */
@DatabaseTable(tableName = "stockqty")
public class StockQty implements Comparable<StockQty> {
	@DatabaseField(id = true)
	public Long itemID;
	@DatabaseField
	public String itemName;
	@DatabaseField
	public double itemQty;

	public StockQty() {
	}

	public StockQty(Long itemID, Double itemQty) {
		this.itemID = itemID;
		this.itemQty = itemQty;
	}

	@Override
	public int compareTo(StockQty o) {
		// Unboxes both ids, so a null itemID throws NullPointerException.
		return Long.compare(itemID, o.itemID);
	}
}
