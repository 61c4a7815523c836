package com.valrefen.network.ama.models

import com.valrefen.network.ama.models.CommandExecutionType.BACKGROUND
import com.valrefen.network.ama.models.CommandExecutionType.FOREGROUND
import com.valrefen.network.ama.models.CommandExecutionType.UNSUPPORTED

/**
 * Wire codes of the AMA command types and how each is run; an unrecognised code maps to Unknown,
 * which is not supported. GetDeviceConfigs needs an open reader lane, so it is handed back to the
 * caller to run in the foreground.
 */
enum class CommandType(val value: Int, val executionType: CommandExecutionType) {
    Unknown(0, UNSUPPORTED),
    GetMiddlewareLogFiles(1, BACKGROUND),
    DownloadPalPackage(2, BACKGROUND),
    GetDeviceConfigs(3, FOREGROUND),
    UpdateRus(4, BACKGROUND);

    companion object {
        /**
         * Lookup is by wire code, not by ordinal. A code that no entry carries falls back to
         * Unknown instead of throwing, so a new wire code must be added here before it can run.
         */
        @JvmStatic
        fun getCommandType(value: Int): CommandType =
            values().firstOrNull { value == it.value } ?: Unknown
    }
}
