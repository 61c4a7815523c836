/*
 * Lists two transaction types, each paired with a fixed two-character type string.
 */
package com.valrefen.rua

enum class RuaTransactionType(val type: String) {
    SALE("00"),
    REFUND("20")
}
