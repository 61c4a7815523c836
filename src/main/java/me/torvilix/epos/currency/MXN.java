/*
 * Currency entry registered in CurrencyUtils, with quick cash amounts from 20 to 200.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class MXN implements Currency {
	/**
	 * Grouped and without fraction digits, so 1234.56 formats as 1,235 and 999 as 999.
	 */
	public static DecimalFormat DF = new DecimalFormat("#,###;-#,###");
	public String code = "MXN";
	public String symbol = "$";
	public String iso = "484";
	public String[] quickCashs = {"20","50","100","200"};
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
