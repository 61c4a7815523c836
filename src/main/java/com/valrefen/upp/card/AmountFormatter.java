/*
 * Renders a BigDecimal amount as a string of whole cents, at least three digits long; null or
 * negative input throws, while zero passes and yields "000".
 */
package com.valrefen.upp.card;

import com.valrefen.poilib.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AmountFormatter {

    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    public static String formatAmount(BigDecimal amount) {
        if (amount == null || amount.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Must have a tender amount greater than 0");
        }

        String centAmountString = amount.multiply(ONE_HUNDRED)
                .setScale(0, RoundingMode.HALF_UP)
                .unscaledValue()
                .toString();

        // Short results are left-padded to three digits: 0.05 becomes 5 cents, then "005"; 12.345
        // rounds half up to 1235 and needs no padding.
        int padding = 3 - centAmountString.length();
        if (padding > 0) {
            centAmountString = StringUtil.repeat('0', padding) + centAmountString;
        }

        return centAmountString;
    }

}
