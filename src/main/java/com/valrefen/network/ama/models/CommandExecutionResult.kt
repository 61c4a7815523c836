package com.valrefen.network.ama.models

/** A class that represents the result of the command executed
 *
 * @param commandId the identifier of the command the results are for
 * @param commandType the type of the command executed
 * @param isSuccess a boolean representing if some command result was successful or not
 * @param error an optional error if not successful
 */
data class CommandExecutionResult(
    val commandId: String,
    val commandType: CommandType,
    val isSuccess: Boolean,
    val error: Exception? = null
)
