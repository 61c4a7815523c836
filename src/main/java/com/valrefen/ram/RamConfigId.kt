package com.valrefen.ram

/**
 * Identifies a config setting by its category and key.
 */
data class RamConfigId(val category: String, val index: String) {
    /**
     * Example: category "Main" with index "ConfirmAmount" gives the key "Main:ConfirmAmount".
     */
    val key: String get() = "$category:$index"
}
