/*
 * Handler for running one command: it takes a CommandType and optional CommandParameters and
 * returns CommandExecutionData directly.
 */
package com.valrefen.network.ama.interfaces

import com.valrefen.network.ama.models.CommandExecutionData
import com.valrefen.network.ama.models.CommandParameters
import com.valrefen.network.ama.models.CommandType

interface CommandExecutionCallback {
    /**
     * Null parameters are the default.
     */
    fun executeCommand(commandType: CommandType, commandParameters: CommandParameters? = null) : CommandExecutionData
}
