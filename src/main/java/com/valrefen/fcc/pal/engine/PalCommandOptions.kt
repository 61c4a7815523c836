package com.valrefen.fcc.pal.engine

import java.util.EnumMap

data class PalCommandOptions(
    val minVersion: String?,
    val maxVersion: String?,
    val firmwareType: String?,
    val driver: String?,
    val notVer: String?,
    val errorMsg: String?
) {

    // The driver from the manifest and the driver of the calling context may be
    // capitalized differently, ie:
    // manifest : mpos
    // context: mPOS
    // so they are compared ignoring case. No driver option matches any device.
    fun isValidForDriver(deviceDriver: String): Boolean {
        // A null driver yields true, so a command without a driver option runs on every driver.
        return driver?.equals(deviceDriver, ignoreCase = true) ?: true
    }

    // Firmware type is compared ignoring case. No firmware type option matches any device.
    fun isValidForFirmwareType(deviceFirmwareType: String): Boolean {
        return firmwareType?.equals(deviceFirmwareType, ignoreCase = true) ?: true
    }

    private fun compareVersions(a: String, b: String): Int =
        if (a.length != b.length) a.length.compareTo(b.length) else a.compareTo(b)

    // Leading zeros are stripped, then the versions are compared by length, then as strings.
    // "00001097" and "001097" both become "1097".
    fun isValidForFirmwareVersion(deviceFirmwareVersion: String): Boolean {
        // An all-zero version such as "000" becomes the empty string, which is less than any
        // non-empty bound.
        val firmwareVersion = deviceFirmwareVersion.trimStart('0')
        val minVer = minVersion?.trimStart('0')
        val maxVer = maxVersion?.trimStart('0')

        if (minVer != null) {
            // A shorter version is lower: "999" < "1097"; equal lengths compare as strings.
            if (compareVersions(firmwareVersion, minVer) < 0) {
                return false
            }
        }

        // right side of the scale:
        if (maxVer != null) {
            if (compareVersions(firmwareVersion, maxVer) > 0) {
                return false
            }
        }
        // Version looks to be valid
        return true

    }

    // Leading zeros are stripped as above; a version equal to notVer is rejected.
    fun isNotBadFirmwareVersion(deviceFirmwareVersion: String): Boolean {
        val trimmedDeviceFirmwareVersion = deviceFirmwareVersion.trimStart('0')
        val trimmedNotVer = notVer?.trimStart('0')
        // Without a notver option nothing is rejected.
        val isBad = trimmedNotVer?.let { trimmedDeviceFirmwareVersion == it } ?: false

        return !isBad
    }

    companion object {
        /**
         * Built from an empty EnumMap, so every field is null and every isValid check passes.
         */
        val NONE: PalCommandOptions = fromDict(EnumMap(PalCommandOptionArgument::class.java))

        // Removes the known option values from the map, leaving any others in place
        fun fromDict(options: MutableMap<PalCommandOptionArgument, String>): PalCommandOptions {
            // fromDict mutates the caller's map; entries left afterwards are those this class does
            // not model.
            val result = PalCommandOptions(
                options.remove(PalCommandOptionArgument.MIN_VER),
                options.remove(PalCommandOptionArgument.MAX_VER),
                options.remove(PalCommandOptionArgument.FIRMWARE_TYPE),
                options.remove(PalCommandOptionArgument.DRIVER),
                options.remove(PalCommandOptionArgument.NOT_VER),
                options.remove(PalCommandOptionArgument.ERROR_MSG),
            )
            // UNPACK is removed but not stored, so it never reaches PalCommandOptions.
            options.remove(PalCommandOptionArgument.UNPACK)
            return result
        }
    }
}
