/*
 * A stock count row kept by ORMLite in the stocktake table. Its counted StockItem lines are held
 * only in memory and are added through the list that getStockItems returns.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A stock count of one type; its counted items are StockItem lines.
 */
@DatabaseTable(tableName = "stocktake")
public class StockTake {
	@DatabaseField(id = true)
	public Long id;
	@DatabaseField
	public String typename;
	@DatabaseField
	public Long takeByID;
	@DatabaseField
	public Date takeTime;

	private List<StockItem> stockItems = new ArrayList<StockItem>();

	public List<StockItem> getStockItems() {
		return stockItems;
	}

	/**
	 * Adds quantities alone, no prices: lines of 2, 0.5 and 1 give 3.5.
	 */
	public double getTotal() {
		double total = 0;
		for (StockItem si : stockItems) {
			total += si.itemQty;
		}
		return total;
	}
}
