/*
 * Contract for device activation by code, credential clearing, fetching and checking commands,
 * reporting command and ecosystem events, and setting the logger and server URL. The meaning of
 * its Boolean and Int results is left to implementations.
 */
package com.valrefen.network.ama.interfaces

import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.Command
import com.valrefen.network.ama.models.CommandEventMessage
import com.valrefen.network.ama.models.EcosystemEventMessage
import java.net.URL

interface AmaApi {
    fun activate(code: String): Boolean
    fun checkForCommands(): Int
    fun deviceActivated(): Boolean
    fun clearCredentials(): Boolean
    fun externalFileReadWritePermissionsGranted()
    fun getCommands(): List<Command>
    fun getRegistrationId(): String?
    fun reportCommandEvent(message: CommandEventMessage)
    fun reportEcosystemEvent(message: EcosystemEventMessage): Int
    fun runPendingEvents()
    fun setLogger(logger: Logger)
    fun setURL(url: URL)
}
