package com.valrefen.network.ama.models

/**
 * This is the enum to denote the type of command execution.
 *
 * 1) Foreground - AMA command that needs to be executed in the foreground.
 * 2) Background - AMA command that could be executed in the background.
 * 3) Unsupported - AMA command that could not work with the generic executor.
 */
enum class CommandExecutionType {

    /** Commands that can be executed in the foreground */
    FOREGROUND,

    /** Commands that can be executed in the background/anywhere */
    BACKGROUND,

    /** Commands that are not handled by the generic executor */
    UNSUPPORTED
}
