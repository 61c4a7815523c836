/*
 * Currency entry whose symbol is a single space, registered in CurrencyUtils with two decimals.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class RON implements Currency {
	/**
	 * Grouped with two decimals and no forced integer digit, so 1000 gives 1,000.00 and 0.1 gives
	 * .10.
	 */
	public static DecimalFormat DF = new DecimalFormat("#,###.00;-#,###.00");
	public String code = "RON";
	public String symbol = " ";
	public String iso = "946";
	public String[] quickCashs = {"10","20","50","100"};
	public String getCode() {
		return code;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getISO() {
		return iso;
	}

	public String[] getQuickCash() {
		return quickCashs;
	}

	@Override
	public DecimalFormat getDF() {
		return DF;
	}

	@Override
	public int getDecimal() {
		return 2;
	}
}
