/*
 * Replaces each regex match of a DCC disclaimer placeholder with data from ratesData, comparing
 * the match uppercased, so "[margin]" also matches; any other bracketed text is returned
 * unchanged.
 */
package com.valrefen.fcc.receipt

import com.valrefen.poilib.dcc.DccRatesData
import java.util.Locale
import kotlin.text.MatchResult

private const val TAG_FOREIGN_CURRENCY_AMOUNT = "[FOREIGNCURRENCYAMOUNT]"
private const val TAG_FOREIGN_CURRENCY = "[FOREIGNCURRENCY]"
private const val TAG_MARGIN = "[MARGIN]"

internal class UkReceiptResponseFormatterCompanionFillDisclaimerPlaceholdersClosure(val ratesData: DccRatesData) : (MatchResult) -> CharSequence {

    override fun invoke(it: MatchResult): CharSequence {
        return when (it.value.toUpperCase(Locale.ROOT)) {
            TAG_FOREIGN_CURRENCY_AMOUNT -> ratesData.foreignAmount.toString()
            TAG_MARGIN -> ratesData.margin
            TAG_FOREIGN_CURRENCY -> ratesData.foreignCurrencyAlpha
            else -> it.value
        }
    }

}
