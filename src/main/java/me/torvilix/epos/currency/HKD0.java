/*
 * Separate registration of the same numeric code under its own code string, with zero decimals.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class HKD0 implements Currency{
	/**
	 * Same whole-unit grouped pattern as HKD, so 12345 formats as 12,345 and 0.5 rounds half-even
	 * to 0.
	 */
	public static DecimalFormat DF = new DecimalFormat("#,###;-#,###");
	public String code = "HKD0";
	public String symbol = "$";
	public String iso = "344";
	public String[] quickCashs = {"50","100","500","1000"};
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
		return 0;
	}
}
