/*
 * Zero-decimal currency entry with quick cash amounts from 2000 to 20000.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public class HUF implements Currency {
	/**
	 * Shared grouped integer format, so 15000.4 formats as 15,000 and -250 as -250.
	 */
	public static DecimalFormat DF = new DecimalFormat("#,###;-#,###");
	public String code = "HUF";
	public String symbol = "Ft";
	public String iso = "348";
	public String[] quickCashs = {"2000","5000","10000","20000"};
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
