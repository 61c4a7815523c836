package com.valrefen.ram

import java.util.Locale

/**
 * Holds the active UI language and builds the prompt strings for it. Only codes listed in
 * supportedLanguages are ever chosen; any other request falls back to the default.
 */
class RamLanguage(defaultLanguage: String, private val supportedLanguages: List<String>) {

//  As new languages are added, add here
    internal enum class Language {
        EN,
        FR,
        DE
    }

    /**
     * An unsupported or unrecognised default becomes EN, so language is never null.
     */
    private val defaultLanguage = getLanguage(defaultLanguage) ?: Language.EN
    private var language = this.defaultLanguage

    val languageCode: String
        get() = language.name.toUpperCase(Locale.ROOT)

    /**
     * Returns null when the code is not in supportedLanguages. That check uses the exact string,
     * so "FR" and "fr" are different entries, while the mapping below ignores case. A supported
     * code with no branch of its own, such as "es", maps to EN rather than null.
     */
    private fun getLanguage(locale: String): Language? {
        if (!supportedLanguages.contains(locale))
            return null
        return when (locale.toLowerCase()) {
//          As new languages are added, add here
            "fr" -> Language.FR
            "de" -> Language.DE
//          Default to English
            else -> Language.EN
        }
    }

    /**
     * Tries the codes in the order given, and the first supported one wins. If none is supported,
     * or no codes are passed, the language goes back to the default rather than keeping the
     * current one.
     */
    fun setLocale(vararg languages: String) {
        var selectedLanguage: Language
        for (locale in languages) {
            selectedLanguage = getLanguage(locale) ?: continue
            language = selectedLanguage
            return
        }
        language = defaultLanguage
    }

    fun loading(): String {
        return when (language) {
            Language.EN -> "Loading..."
            Language.FR -> "FR_Loading..."
            Language.DE -> "DE_Loading..."
//          As new languages are added, add here
        }
    }

    /**
     * percent goes into the text as given, with no clamping. For example, ("a.bin", 40) gives
     * "a.bin\nProgress: 40%" in EN.
     */
    fun fileWrite(localName: String, percent: Int): String {
        return when (language) {
            Language.EN -> "$localName\nProgress: $percent%"
            Language.FR -> "FR_$localName\nProgress: $percent%"
            Language.DE -> "DE_$localName\nProgress: $percent%"
//          As new languages are added, add here
        }
    }

    fun fileRead(localName: String): String {
        return when (language) {
            Language.EN -> "Reading...\n" + localName
            Language.FR -> "FR_Reading...\n" + localName
            Language.DE -> "DE_Reading...\n" + localName
//          As new languages are added, add here
        }
    }

    fun swipeCard(): String {
        return when (language) {
            Language.EN -> "Swipe Card"
            Language.FR -> "FR_Swipe Card"
            Language.DE -> "DE_Swipe Card"
//          As new languages are added, add here
        }
    }

    fun authorising(): String {
        return when (language) {
            Language.EN -> "Authorising..."
            Language.FR -> "FR_Authorising..."
            Language.DE -> "DE_Authorising..."
//          As new languages are added, add here
        }
    }

    fun approved(): String {
        return when (language) {
            Language.EN -> "Approved"
            Language.FR -> "FR_Approved"
            Language.DE -> "DE_Approved"
//          As new languages are added, add here
        }
    }

    fun notAuthorised(): String {
        return when (language) {
            Language.EN -> "Not Authorised"
            Language.FR -> "FR_Not Authorised"
            Language.DE -> "DE_Not Authorised"
//          As new languages are added, add here
        }
    }

    fun error(): String {
        return when (language) {
            Language.EN -> "Error"
            Language.FR -> "FR_Error"
            Language.DE -> "DE_Error"
//          As new languages are added, add here
        }
    }

    fun canceled(): String {
        return when (language) {
            Language.EN -> "Cancelled"
            Language.FR -> "FR_Cancelled"
            Language.DE -> "DE_Cancelled"
//          As new languages are added, add here
        }
    }
}
