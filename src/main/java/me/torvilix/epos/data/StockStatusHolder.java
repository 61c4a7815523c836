package me.torvilix.epos.data;

import java.util.List;

/**
 * The print job of the stock status report.
 */
public class StockStatusHolder {
	/**
	 * Null until set, because nothing here creates the list.
	 */
	public List<StockStatus> allSS;
}
