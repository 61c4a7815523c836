package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One item line of a stock record or a stock take.
 */
@DatabaseTable(tableName = "stockitem")
public class StockItem {
	@DatabaseField(id = true)
	public Long id;
	/**
	 * Indexed for lookups by stockID.
	 */
	@DatabaseField(index = true)
	public Long stockID;
	@DatabaseField
	public Long itemID;
	@DatabaseField
	public String itemName;
	@DatabaseField
	public double itemQty;
	/**
	 * Defaults to 0.0, not null, so a new line adds nothing to a total.
	 */
	@DatabaseField
	public Double price = 0.0;
}
