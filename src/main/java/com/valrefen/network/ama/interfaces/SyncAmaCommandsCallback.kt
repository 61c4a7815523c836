/*
 * Functional interface, so a Kotlin lambda can serve as the listener for sync results.
 */
package com.valrefen.network.ama.interfaces

import com.valrefen.network.ama.models.SyncAmaCommandsResult

fun interface SyncAmaCommandsCallback {
    fun onResult(syncAmaCommandResult: SyncAmaCommandsResult)
}
