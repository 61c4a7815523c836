package com.valrefen.rua.data

import java.util.Locale

/**
 * This enum class defines the supported locales.
 *
 * @param locale A Locale object that defines the language range to be supported.
 */
enum class SupportedLocale(val locale: Locale) {
    /**
     * Includes the English language range with no country specification.
     */
    ENGLISH(Locale("en"))
}
