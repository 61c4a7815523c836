/*
 * Fallback currency profile with an empty symbol and ISO string "0", formatting amounts with
 * thousands grouping through the shared static DF.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class UNKNOWN implements Currency{

	
	/**
	 * The integer part has no required digit, so 1234.5 prints as "1,234.50" and 0.5 prints as
	 * ".50".
	 */
	public static DecimalFormat DF = new DecimalFormat("#,###.00;-#,###.00");
	
	public String code = "UNKOWN";
	public String symbol = "";
	public String iso = "0";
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
