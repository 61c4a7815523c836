/*
 * Holds a PIN block and its KSN as PinData, and adds two checks that reject null, empty, or one
 * fixed constant string each.
 */
package com.valrefen.rua.card

import com.valrefen.poilib.PinData

class RuaPinData(
    private val block: String,
    private val ksn: String,
) : PinData {
    override fun pinBlock(): String {
        return block
    }

    override fun pinKsn(): String {
        return ksn
    }
}

private const val EMPTY_BLOCK_DEFAULT = "0000000000000000"
private const val EMPTY_KSN_DEFAULT = "00000000000000000000"

fun isValidBlock(s: String?): Boolean = !s.isNullOrEmpty() && s != "0000000000000000"

fun isValidKSN(s: String?): Boolean = !s.isNullOrEmpty() && s != "00000000000000000000"
