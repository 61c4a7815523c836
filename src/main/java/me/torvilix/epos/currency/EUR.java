/*
 * Currency entry registered in CurrencyUtils under its code, with two decimal places.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class EUR implements Currency {
	/**
	 * English symbols fix the decimal separator to a dot, so 1234.5 formats as 1234.50 whatever
	 * the JVM's default locale is.
	 */
	public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00",new DecimalFormatSymbols(Locale.ENGLISH));
	public String code = "EUR";
	public String symbol = "€";
	public String iso = "978";
	public String[] quickCashs = {"10","20","50","100"};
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
