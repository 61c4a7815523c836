/*
 * Holds optional reader-version and battery details for a device and renders them as a labelled,
 * multi-line debug string.
 */
package com.valrefen.rua.data

class RuaDeviceExtraInfo(
    var readerVersionInfo: ReaderVersionInfo?,
    var batteryInfo: RuaBatteryInfo?
) {

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("Battery Info").append('\n')
        // A null field is appended as the text "null", so the labels always appear even when an
        // object is absent.
        builder.append(batteryInfo).append('\n')
        builder.append("Reader Version Json").append('\n')
        builder.append(readerVersionInfo).append('\n')
        return builder.toString()
    }
}
