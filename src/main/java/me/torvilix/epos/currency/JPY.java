/*
 * Currency entry with no decimal places, registered in CurrencyUtils under its code.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class JPY implements Currency {
	/**
	 * Grouped with no fraction part, so 10000 becomes 10,000 and 99.5 rounds half-even to 100.
	 */
	public static DecimalFormat DF = new DecimalFormat("#,###;-#,###");
	public String code = "JPY";
	public String symbol = "¥";
	public String iso = "392";
	public String[] quickCashs = {"1000","2000","5000","10000"};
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
		return 0;
	}
}
