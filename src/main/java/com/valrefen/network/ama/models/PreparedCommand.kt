/*
 * Holds one command together with its execution and status-reporting bookkeeping. Instances
 * compare and hash by commandId alone, so two copies that differ in status or attempt counts count
 * as the same entry in sets and maps.
 */
package com.valrefen.network.ama.models

import java.util.Date

// This class represents an AMA command and all of the infrmation needed to execute and report status for that command.
class PreparedCommand(
  val commandId: String,
  val commandType: CommandType,
  val command: Command?,
  val commandReportingEvent: CommandEvent?,

  val status: CommandStatus,
  val terminalStatus: CommandTerminalStatus?,
  val terminalStatusReportingAttempts: Int = 0,
  val executionAttempts: Int = 0,

  val lastExecutionStartTime: Date?,
  val lastExecutionEndTime: Date?,
  val localDownloadPath: String?,
  val dateAdded: Date?
) {

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is PreparedCommand) {
      return false
    }
    // Only commandId decides equality. Every other field, including status, timestamps and attempt
    // counts, is ignored, which keeps equals consistent with hashCode.
    return commandId == other.commandId
  }

  override fun hashCode(): Int {
    return commandId.hashCode()
  }

  override fun toString(): String {
    // The reporting event appears only by its name, or null when absent, not as the whole event.
    return "PreparedCommand(commandId='$commandId', commandType=$commandType, command=$command, " +
      "commandReportingEvent=${commandReportingEvent?.name}, status=$status, terminalStatus=$terminalStatus, " +
      "terminalStatusReportingAttempts=$terminalStatusReportingAttempts, executionAttempts=$executionAttempts, " +
      "lastExecutionStartTime=$lastExecutionStartTime, " +
      "LastExecutionEndTime=$lastExecutionEndTime, " +
      "localDownloadPath=$localDownloadPath, " +
      "dateAdded=$dateAdded)"
  }
}
