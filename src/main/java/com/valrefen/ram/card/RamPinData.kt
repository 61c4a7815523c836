package com.valrefen.ram.card

import com.valrefen.poilib.PinData

/**
 * The encrypted PIN block of an online PIN and its KSN, as the reader gave them (tags DF4F and DF4E).
 */
class RamPinData(private val block: String, private val ksn: String) : PinData {
    /**
     * Both values are returned as the reader gave them.
     */
    override fun pinBlock(): String = block

    override fun pinKsn(): String = ksn
}
