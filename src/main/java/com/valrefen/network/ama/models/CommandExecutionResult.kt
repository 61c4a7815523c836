package com.valrefen.network.ama.models

/** A class that represents the result of the command executed
 *
 * @param commandId the identifier of the command the results are for
 * @param commandType the type of the command executed
 * @param result a boolean representing if some command result was successful or not
 * @param exception an optional error if not successful
 */
data class CommandExecutionResult(
    val commandId: String,
    val commandType: CommandType,
    val result: Boolean,
    val exception: Exception? = null
)
