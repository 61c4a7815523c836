/*
 * Pairs each final outcome of a command with the CommandEvent sent to report it.
 */
package com.valrefen.network.ama.models

enum class CommandTerminalStatus(val amaCommandEvent: CommandEvent) {
    UNSUPPORTED(CommandEvent.Unsupported),
    NOT_DOWNLOADED(CommandEvent.DownloadFailed),
    SUCCESS(CommandEvent.PayloadExecutionSucceeded),
    FAILURE(CommandEvent.PayloadExecutionFailed)
}
