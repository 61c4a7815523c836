package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A stock movement (a wastage or a stock count) with its items; status -1 marks the open stock status.
 */
@DatabaseTable(tableName = "stock")
public class Stock {
	@DatabaseField(id = true)
	public Long id;
	@DatabaseField
	public String type;
	@DatabaseField
	public Long status = 0L;
	@DatabaseField
	public Long shopID;
	@DatabaseField
	public int termID;
	@DatabaseField
	public Date takeTime;
	@DatabaseField
	public Long takeByID;
	@DatabaseField
	public String takeByName;
	@DatabaseField
	public Long approvedByID;
	@DatabaseField
	public String approvedByName;

	public List<StockItem> stockItems = new ArrayList<StockItem>();

	/** the value of the items: quantity times price */
	public double getTotal() {
		double total = 0;
		for (StockItem si : stockItems)
			total += si.itemQty * (si.price == null ? 0 : si.price);
		return total;
	}
}
