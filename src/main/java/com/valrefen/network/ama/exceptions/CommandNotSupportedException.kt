/*
 * Exception whose message ends with the name of the command type that is not supported.
 */
package com.valrefen.network.ama.exceptions

import com.valrefen.network.ama.models.CommandType

class CommandNotSupportedException(commandType: CommandType)
    : Exception("Command Type not supported: ${commandType.name}")
