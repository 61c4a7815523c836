/*
 * Bundles a list of foreground commands with a list of command execution results.
 */
package com.valrefen.network.ama.models

data class SyncAmaCommandsResult(
  val foregroundCommands: List<PreparedCommand>,
  val commandResults: List<CommandExecutionResult>
)
