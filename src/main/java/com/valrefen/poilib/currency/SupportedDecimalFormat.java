/*
 * Two number styles that differ only in which characters separate groups and decimals, each
 * holding one shared DecimalFormat built at class load. Names are looked up without regard to
 * case.
 */
package com.valrefen.poilib.currency;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public enum SupportedDecimalFormat
{
    /**
     * PERIOD formats 1234.5 as "1,234.50", and COMMA formats it as "1.234,50".
     */
    PERIOD(',', '.'),
    COMMA('.', ',');

    private final DecimalFormat decimalFormat;

    SupportedDecimalFormat(final char groupingSeparator, final char decimalSeparator)
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(decimalSeparator);
        symbols.setMonetaryDecimalSeparator(decimalSeparator);
        symbols.setGroupingSeparator(groupingSeparator);
        // The pattern always prints two decimals and a leading zero, so 0.5 becomes "0.50".
        decimalFormat = new DecimalFormat("#,##0.00", symbols);
    }

    /**
     * Returns the shared instance, so any change made to it also changes what format gives every
     * caller.
     */
    public DecimalFormat getDecimalFormat()
    {
        return decimalFormat;
    }

    public String format(double amount)
    {
        return decimalFormat.format(amount);
    }

    /**
     * Matches the constant name ignoring case, so "comma" gives COMMA; null, empty or unknown
     * names give null.
     */
    public static SupportedDecimalFormat getEnum(String formatName)
    {
        SupportedDecimalFormat toReturn = null;
        if(formatName != null && !formatName.isEmpty())
        {
            for(SupportedDecimalFormat format : SupportedDecimalFormat.values())
            {
                if(format.name().equalsIgnoreCase(formatName))
                {
                    toReturn = format;
                    break;
                }
            }
        }
        return toReturn;
    }

    public static boolean isSupported(String formatName)
    {
        return getEnum(formatName) != null;
    }
}
