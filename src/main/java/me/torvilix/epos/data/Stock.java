/*
 * A stock record row kept by ORMLite in the stock table. Its item lines are not a database field
 * and sit only in the in-memory stockItems list, which getTotal values.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One stock record (waste, stock input, the daily close stock) with its items in stockitem.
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
	public Long takeByID;
	@DatabaseField
	public String takeByName;
	@DatabaseField
	public Long approvedByID;
	@DatabaseField
	public String approvedByName;
	@DatabaseField
	public Date takeTime;

	public List<StockItem> stockItems = new ArrayList<StockItem>();

	public double getTotal() {
		double total = 0;
		for (StockItem si : stockItems) {
			total += si.itemQty * (si.price == null ? 0 : si.price);
		}
		return BeeScale.getValue(total);
	}
}
