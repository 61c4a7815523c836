/*
 * Currency entry registered in CurrencyUtils; the getters return the public fields as they stand.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class GBP implements Currency {
	/**
	 * Built with the default locale's symbols, so the separator follows the JVM locale; 9.5 gives
	 * 9.50 where that separator is a dot.
	 */
	public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");
	public String code = "GBP";
	public String symbol = "£";
	public String iso = "826";
	public String[] quickCashs = {"10","20","50","100"};
	public String getCode() { return code;} 
	public String getSymbol() { return symbol;}
	public String getISO() { return iso;}
	public String[] getQuickCash() {return quickCashs;}

	@Override
	public DecimalFormat getDF() {
		return DF;
	}

	@Override
	public int getDecimal() {
		return 2;
	}
}
