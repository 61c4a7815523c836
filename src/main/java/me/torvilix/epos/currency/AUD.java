/*
 * Currency entry looked up by code or numeric code in CurrencyUtils. The quick cash getter hands
 * back the same array every time.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class AUD implements Currency {
	/**
	 * Grouped, two decimals and no forced integer digit: 1234.5 gives 1,234.50 and 0.5 gives .50.
	 */
	public static DecimalFormat DF = new DecimalFormat("#,###.00;-#,###.00");
	public String code = "AUD";
	public String symbol = "$";
	public String iso = "036";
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
