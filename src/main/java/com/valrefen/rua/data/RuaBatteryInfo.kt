/*
 * Holds one battery reading; toString prints level, charging flag and check time on three
 * newline-terminated lines, labelling the time lastBatteryCheckTime.
 */
package com.valrefen.rua.data

import java.util.Date

/**
 * The battery info for the reader.
 */
class RuaBatteryInfo(val batteryLevel: Int, val isCharging: Boolean, val lastTimeBatteryChecked: Date) {

    override fun toString(): String {
        val bi = StringBuilder()
        bi.append("BatteryLevel: $batteryLevel")
		bi.append('\n')
        bi.append("isCharging: $isCharging")
        bi.append('\n')
        bi.append("lastBatteryCheckTime: $lastTimeBatteryChecked")
		bi.append('\n')

        return bi.toString()
    }
}
