/*
 * Holds fixed values shared by the driver code: its name strings, the US-ASCII charset and US
 * locale, integer pinpad codes and a list of blocked tag numbers.
 */
package com.valrefen.ram

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Basic driver variables.
 */
object RamConstants {
    const val DRIVER_NAME = "RAM"
    const val MSR_TYPE = "ingenico"
    val RAM_CHARSET: Charset = StandardCharsets.US_ASCII
    val RAM_LOCALE: Locale = Locale.US

    const val PINPAD_OK: Int = 0x0D
    const val PINPAD_CANCEL: Int = 0x1B
    const val PINPAD_BACK: Int = 0x7F

    /**
     * Although declared with val, an IntArray stays mutable, so any code can overwrite these
     * entries at runtime.
     */
    val blacklistedTags: IntArray = intArrayOf(0xDF4F, 0xDF4E, 0x5F20, 0x9F0B, 0x57, 0x9F6B)
}
