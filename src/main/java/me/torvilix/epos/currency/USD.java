/*
 * US dollar profile: the code, symbol, ISO 4217 numeric code 840, quick-cash amounts and an
 * ungrouped two-decimal format, all returned through the Currency getters.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class USD implements Currency{

	/**
	 * Prints at least one integer digit and exactly two decimals, so 1234.5 gives "1234.50" and -3
	 * gives "-3.00".
	 */
	public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");
	
	public String code = "USD";
	public String symbol = "$";
	public String iso = "840";
	public String[] quickCashs = new String[] {"10","20","50","100"};
	
	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getSymbol() {
		return symbol;
	}

	@Override
	public String getISO() {
		return iso;
	}

	@Override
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
