/*
 * String constants for the codes and symbols used to build SupportedCurrency; the non-ASCII
 * symbols are written as Unicode escapes.
 */
package com.valrefen.poilib.currency;

public class SupportedCurrencyConstants
{
    public static final String USD_CODE = "USD";
    public static final String USD_SYMBOL = "$";
    public static final String CAD_CODE = "CAD";
    public static final String EUR_CODE = "EUR";
    public static final String EUR_SYMBOL = "\u20ac";
    public static final String GBP_CODE = "GBP";
    public static final String GBP_SYMBOL = "\u00A3";
}
