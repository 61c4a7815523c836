/*
 * Fixed currency profile with code STD, a dollar symbol, an empty ISO string, four quick-cash
 * amounts and an ungrouped two-decimal format, all returned through the Currency getters.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class STANDARD implements Currency{

	public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");
	
	public String code = "STD";
	public String symbol = "$";
	public String iso = "";
	public String[] quickCashs = new String[] {"10","20","50","100"};
	public int decimal = 0;
	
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
	
	/**
	 * Returns a fixed 2 and ignores the decimal field; BeeScale rounds to this scale when it is
	 * called without one.
	 */
	@Override
	public int getDecimal() {
		return 2;
	}
}
