/*
 * Fixed set of four currencies, each carrying its three-letter code, an ASCII symbol, a display
 * symbol and where the symbol is placed. Every lookup goes through one private search that
 * uppercases the code and compares it with each constant's code. The three public lookups differ
 * only in what they do on a miss: return null, fall back to USD, or report false.
 */
package com.valrefen.poilib.currency;

import java.util.Locale;

public enum SupportedCurrency
{
    USD(SupportedCurrencyConstants.USD_CODE, SupportedCurrencyConstants.USD_SYMBOL, SupportedCurrencyConstants.USD_SYMBOL, Placement.Left),
    /**
     * CAD reuses the dollar sign for both symbols, while EUR and GBP use their three-letter code
     * as the ASCII symbol and keep a non-ASCII sign for display.
     */
    CAD(SupportedCurrencyConstants.CAD_CODE, SupportedCurrencyConstants.USD_SYMBOL, SupportedCurrencyConstants.USD_SYMBOL, Placement.Left),
    EUR(SupportedCurrencyConstants.EUR_CODE, SupportedCurrencyConstants.EUR_CODE, SupportedCurrencyConstants.EUR_SYMBOL, Placement.Left),
    GBP(SupportedCurrencyConstants.GBP_CODE, SupportedCurrencyConstants.GBP_CODE, SupportedCurrencyConstants.GBP_SYMBOL, Placement.Left);

    final String code;
    final String asciiSymbol;
    final String utf8Symbol;
    final Placement placement;

    SupportedCurrency(String code, String asciiSymbol, String utf8Symbol, Placement placement)
    {
        this.code = code;
        this.asciiSymbol = asciiSymbol;
        this.utf8Symbol = utf8Symbol;
        this.placement = placement;
    }

    public String getCode()
    {
        return code;
    }

    public String getAsciiSymbol()
    {
        return asciiSymbol;
    }

    public String getUtf8Symbol()
    {
        return utf8Symbol;
    }

    public Placement getPlacement()
    {
        return placement;
    }

    private static SupportedCurrency getEnum(String currencyCode)
    {
        SupportedCurrency toReturn = null;
        if(currencyCode != null && !currencyCode.isEmpty())
        {
            // Uppercasing with a fixed English locale makes "eur" match EUR whatever the device
            // locale is.
            currencyCode = currencyCode.toUpperCase(Locale.ENGLISH);
            for(SupportedCurrency supportedCurrency : SupportedCurrency.values())
            {
                // The match must be exact after uppercasing, so padded input such as " USD" finds
                // nothing.
                if(supportedCurrency.code.equals(currencyCode))
                {
                    toReturn = supportedCurrency;
                    break;
                }
            }
        }
        return toReturn;
    }
    public static SupportedCurrency getCurrencyFromCodeOrNull(String currencyCode)
    {
        return getEnum(currencyCode);
    }

    public static SupportedCurrency getCurrencyFromCode(String currencyCode)
    {
        SupportedCurrency toReturn = getEnum(currencyCode);
        if(toReturn == null)
        {
            // An unknown code, such as "JPY", or a null or empty code yields USD instead of null.
            toReturn = USD;
        }
        return toReturn;
    }

    /**
     * Returns a boxed Boolean that is never null, because null or empty input simply counts as
     * unsupported.
     */
    public static Boolean isSupported(String currencyCode)
    {
        return getEnum(currencyCode) != null;
    }
}
