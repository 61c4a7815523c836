package com.valrefen.network.ama.models

/**
 * Each flag is one character in the flag string of a GetDeviceConfigs command and selects a group
 * of device files; LOG asks for the device logs as well.
 */
enum class DeviceConfigFlags(val value: Char) {
    CONFIG('C'),
    NON_CONFIG('N'),
    IMAGE('I'),
    OTHER('O'),
    LOG('L');

    companion object {
        /** No flags given: every group is selected. Unknown characters are dropped. */
        @JvmStatic
        fun getDeviceConfigFlags(s: String?): Set<DeviceConfigFlags> =
            if (s.isNullOrBlank()) values().toMutableSet()
            else s.mapNotNull { c -> values().firstOrNull { it.value == c } }.toMutableSet()

        /**
         * Writes the flag characters in the set's iteration order, and getDeviceConfigFlags
         * accepts any order. An empty set gives an empty string, which reads back as every flag.
         */
        @JvmStatic
        fun toJsonString(flags: Set<DeviceConfigFlags>): String =
            buildString { flags.forEach { append(it.value) } }
    }
}
