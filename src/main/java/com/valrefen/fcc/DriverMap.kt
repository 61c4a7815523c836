/*
 * Turns a driver name into its server code by matching enum names after uppercasing; "castles"
 * gives "CAS", and unknown names come back unchanged.
 */
package com.valrefen.fcc

import java.util.Locale

enum class DriverMap (val driverMap: String) {
    CASTLES("CAS");

    companion object {
        fun getDriverNameForServer(name: String): String {
            return values().firstOrNull { it.name == name.toUpperCase(Locale.ROOT) }?.driverMap ?: name
        }
    }
}
