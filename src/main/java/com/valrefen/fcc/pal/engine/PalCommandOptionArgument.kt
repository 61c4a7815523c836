/*
 * Names the options a command can carry by their lowercase keyword; fromStr turns a keyword into
 * its constant, and toString gives the keyword back.
 */
package com.valrefen.fcc.pal.engine

enum class PalCommandOptionArgument(val value: String) {
    MIN_VER("minver"),
    MAX_VER("maxver"),
    FIRMWARE_TYPE("hw"),
    DRIVER("driver"),
    UNPACK("unpack"),
    NOT_VER("notver"),
    ERROR_MSG("errormessage");

    override fun toString(): String {
        return this.value
    }

    companion object {
        fun fromStr(str: String):PalCommandOptionArgument {
            // Lowercasing first lets "MinVer" match MIN_VER; any unknown keyword throws
            // IllegalArgumentException instead of being skipped.
            return when (str.lowercase()) {
                "minver" -> MIN_VER
                "maxver" -> MAX_VER
                "hw" -> FIRMWARE_TYPE
                "driver" -> DRIVER
                "unpack" -> UNPACK
                "notver" -> NOT_VER
                "errormessage" -> ERROR_MSG
                else -> throw IllegalArgumentException("Received invalid option!")
            }
        }
    }
}
