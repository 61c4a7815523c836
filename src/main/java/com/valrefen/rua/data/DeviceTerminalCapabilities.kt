package com.valrefen.rua.data

import com.valrefen.poilib.util.Hex

/**
 * Expects 62 hex characters. Digits 20-25 and 28-29 are not read, and the final two must be "00".
 */
class DeviceTerminalCapabilities(data: String) {
    // 16 hex digits - 8 bytes
    val terminalCapabilities: String = data.substring(0, 16) // 0-15

    // 4 hex digits - 2 bytes
    val displayFormat: String = data.substring(16, 20)

    // 2 hex digits - 1 byte
    val ledsAndIndicators: String = data.substring(26, 28)

    // 30 hex digits - 15 bytes, decoded as ASCII
    val serialNumber: String = Hex.decode(data.substring(30, 60)).toString(Charsets.US_ASCII)


    /**
     * Rejects input whose length is not 62 or whose last two characters are not the "00"
     * separator.
     */
    init {
        if (data.length != 62) {
            throw IllegalArgumentException("Not correct length. Must be 62 characters!")
        }
        if (data.takeLast(2) != "00") {
            throw IllegalArgumentException("Missing separator at end!")
        }
    }
}
