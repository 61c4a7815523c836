package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A stock count of one type: the quantities counted per item.
 */
@DatabaseTable(tableName = "stocktake")
public class StockTake {
	@DatabaseField(generatedId = true)
	public Long id;
	@DatabaseField
	public String typename;

	private List<StockItem> stockItems = new ArrayList<StockItem>();

	public List<StockItem> getStockItems() {
		return stockItems;
	}

	/** the quantity counted over all items */
	public double getTotal() {
		double total = 0;
		for (StockItem si : stockItems)
			total += si.itemQty;
		return total;
	}
}
