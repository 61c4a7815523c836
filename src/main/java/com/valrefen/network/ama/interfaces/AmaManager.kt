/*
 * Contract for the manager layer: activation, credential clearing, running a prepared command,
 * syncing commands from the server, maintenance and logging. Listeners for sync results can be
 * registered and removed.
 */
package com.valrefen.network.ama.interfaces

import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.CommandExecutionResult
import com.valrefen.network.ama.models.PreparedCommand
import com.valrefen.network.ama.models.SyncAmaCommandsResult

interface AmaManager {
    fun activate(code: String): Boolean
    fun clearCredentials(): Boolean
    fun executeCommand(preparedCommand: PreparedCommand): CommandExecutionResult
    val registrationId: String?
    fun registerSyncAmaCommandsCallback(syncAmaCommandsCallback: SyncAmaCommandsCallback)
    fun unregisterSyncAmaCommandsCallback(syncAmaCommandsCallback: SyncAmaCommandsCallback)
    fun performMaintenance()
    fun setLogger(logger: Logger)
    fun syncAmaCommandsFromServer() : SyncAmaCommandsResult
}
