/*
 * Maps each supported currency to a numeric code, an exponent and a four-character code string.
 * findByCurrencyCode matches on that string and returns the default, GBP unless another is given,
 * when nothing matches.
 */
package com.valrefen.ram

enum class RamCurrency private constructor(val value: RamCurrency.CurrencyCode) {
    USD(CurrencyCode(2112, 2, "0840")),
    GBP(CurrencyCode(2086, 2, "0826")),
    EUR(CurrencyCode(2424, 2, "0978"));

    class CurrencyCode(val code: Int, val exponent: Int, val codeString: String)

    companion object {
        fun findByCurrencyCode(code: String, default: RamCurrency = GBP): RamCurrency {
            return values().firstOrNull({ it.value.codeString == code }) ?: default
        }
    }
}
