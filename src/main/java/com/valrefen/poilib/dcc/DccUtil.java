package com.valrefen.poilib.dcc;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * DCC Util
 */

@SuppressWarnings("WeakerAccess")
public final class DccUtil
{
    /**
     * Used when the rates give no scale, so amounts are then taken as having two minor digits.
     */
    private static final int DEFAULT_CURRENCY_EXPONENT = 2;
    private static final int CURRENCY_CODE_TAG_LENGTH  = 4;
    private static final int AMOUNT_TAG_LENGTH         = 12;

    /**
     * private ctor
     */
    private DccUtil()
    {
    }

    /**
     * get the dcc tags for the given rates data.
     *
     * @param ratesData dcc rates data
     * @return a list of chip tags for dcc or empty list
     * @throws PoiLibFailureException in the event of an error
     */
    public static List<ChipTag> getDccTags(final DccRatesData ratesData) throws PoiLibFailureException
    {
        List<ChipTag> dccTags = new ArrayList<>();

        // set currency code
        if (!StringUtil.isNullOrEmpty(ratesData.getForeignCurrency()))
        {
            // Numeric currency code text; non-numeric text throws NumberFormatException.
            final long currencyCode = Integer.parseInt(ratesData.getForeignCurrency());
            // The check counts decimal digits, so 978 passes the four-digit limit.
            validateLength(currencyCode, CURRENCY_CODE_TAG_LENGTH);

            dccTags.add(ChipTag.createBcd(0x5F2A, currencyCode, CURRENCY_CODE_TAG_LENGTH));
        }

        // get currency exponent
        final int currencyExponent;
        if(!StringUtil.isNullOrEmpty(ratesData.getForeignCurrencyScale()))
        {
            currencyExponent = Integer.parseInt(ratesData.getForeignCurrencyScale());
            dccTags.add(ChipTag.createBcd(0x5F36,
                    ImmutableByteBuffer.create(Integer.toString(currencyExponent), StandardCharsets.US_ASCII)));
        }
        else
        {
            currencyExponent = DEFAULT_CURRENCY_EXPONENT;
        }

        // get currency amount
        if(ratesData.getForeignAmount() != null && ratesData.getForeignAmount().compareTo(BigDecimal.ZERO) > 0)
        {
            // scale the amount to minor units of the foreign currency
            final long amount = getScaledAmount(ratesData.getForeignAmount(), currencyExponent);
            // Twelve digits allow at most 999999999999 minor units.
            validateLength(amount, AMOUNT_TAG_LENGTH);

            dccTags.add(ChipTag.createBcd(0x9F02, amount, AMOUNT_TAG_LENGTH));
        }

        return dccTags;
    }

    private static void validateLength(long tag, int maxLength) throws PoiLibFailureException
    {
        // Counts the characters of the decimal form, including a minus sign if the value is
        // negative.
        if(String.valueOf(tag).length() > maxLength)
        {
            throw new PoiLibFailureException("Unsupported Tag Length!");
        }
    }

    static long getScaledAmount(BigDecimal amount, int scale)
    {
        // Worked example: 12.345 with scale 2 becomes 1234.5, which rounds half-up to 1235.
        return amount.scaleByPowerOfTen(scale).setScale(0, RoundingMode.HALF_UP).longValue();
    }
}
