/*
 * Names the three card-reading interfaces a reader can be configured with.
 */
package com.valrefen.rua.data

enum class RuaConfiguredReader {
    CONTACT,
    CONTACTLESS,
    SWIPE
}
