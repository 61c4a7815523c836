package com.valrefen.ram

import com.valrefen.poilib.util.ByteBuilder
import java.math.BigDecimal

/**
 * Contains all ram amount related information in a single object
 *
 * [amountDecimal] Amount decimal value to be transmitted to ram in ram integer format.
 * [currency] Currency type of the amount.
 */
data class RamAmount(
    private val amountDecimal: BigDecimal,
    private val currency: RamCurrency
) {

    /**
     * Scales to minor units, for example 12.34 with exponent 2 gives 1234; a fractional remainder
     * or a value beyond Int range throws ArithmeticException.
     */
    private val amount = amountDecimal.movePointRight(currency.value.exponent).intValueExact()

    fun toByteArray(): ByteArray {
        // Seven bytes in total: a 4-byte amount, a 2-byte currency code and a 1-byte exponent.
        val builder = ByteBuilder(7)
        builder.add(amount, 4)
        builder.add(currency.value.code, 2)
        builder.add(currency.value.exponent, 1)

        return builder.toArray()
    }
}
