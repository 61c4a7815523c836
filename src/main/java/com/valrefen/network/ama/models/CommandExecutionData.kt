package com.valrefen.network.ama.models

import java.io.File

/**
 * This class encapsulates the result of executing a command, holding the data that needs to be sent back to the
 * AMA backend service.
 */
class CommandExecutionData(
    val commandTerminalStatus: CommandTerminalStatus,
    val file: File? = null,
    val downloadLocation: String? = null,
    val error: Exception? = null,
)
