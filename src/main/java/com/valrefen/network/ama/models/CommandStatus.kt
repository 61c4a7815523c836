/*
 * Names the stages a command passes through before its server terminal-status update.
 */
package com.valrefen.network.ama.models

enum class CommandStatus {
    PREPARED,
    ATTEMPTED,
    REQUIRES_SERVER_TERMINAL_STATUS_UPDATE,
}
