package me.torvilix.epos.data;

/**
 * Stock figures of one item for the stock status report: open - sold + transferred = close.
 */
public class StockStatus implements Comparable<StockStatus> {
	public long itemID;
	public String name;
	public int openQty;
	public int saleQty;
	public int tranQty;
	public int closeQty;

	@Override
	public int compareTo(StockStatus o) {
		// Sorting gives ascending itemID order, with the other figures ignored.
		return Long.compare(itemID, o.itemID);
	}
}
