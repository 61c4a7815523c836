/*
 * Variant under its own code that shares numeric code 344 with HKD and HKD0 and reports one
 * decimal place.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class HKD1 implements Currency {
	/**
	 * Always one fraction digit and at least one integer digit, so 12.34 gives 12.3 and 0.25 gives
	 * 0.2.
	 */
	public static DecimalFormat DF = new DecimalFormat("#,###0.0;-#,###0.0");
	public String code = "HKD1";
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
		return 1;
	}
}
