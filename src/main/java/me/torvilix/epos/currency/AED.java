/*
 * Currency entry used through the Currency interface and registered in CurrencyUtils under its
 * code field. getDecimal reports two places.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class AED implements Currency {
	/**
	 * One static format shared by all callers: no grouping and always two decimals, so 1234.5
	 * gives 1234.50 and -3 gives -3.00.
	 */
	public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");
	public String code = "AED";
	public String symbol = "د.إ";
	public String iso = "784";
	public String[] quickCashs = {"50","100","200","500"};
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
