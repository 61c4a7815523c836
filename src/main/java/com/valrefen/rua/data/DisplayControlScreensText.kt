/*
 * Looks up prompt text by screen name in the bundle for the chosen locale; a missing key makes
 * getString throw MissingResourceException.
 */
package com.valrefen.rua.data

import java.util.ResourceBundle

class DisplayControlScreensText constructor(locale: SupportedLocale) {

    private val res: ResourceBundle = ResourceBundle.getBundle(RESOURCE_NAME, locale.locale)

    fun getLocalizedText(screen: DisplayControlScreens): String {
        return res.getString(screen.name)
    }
}
