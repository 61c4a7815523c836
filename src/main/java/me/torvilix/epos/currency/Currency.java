/*
 * The contract each registered currency meets: codes, symbol, quick cash amounts, number format
 * and decimal places.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

public interface Currency {
	public String getCode();
	public String getSymbol();
	public String getISO();
	public String[] getQuickCash();
	public DecimalFormat getDF();
	public int getDecimal();
}
