/*
 * Single-method contract for reporting an ecosystem event to the server; it returns an Int.
 */
package com.valrefen.network.ama.interfaces

import com.valrefen.network.ama.models.EcosystemEventMessage

interface InternalAmaApi {
    fun reportEcosystemEventToServer(message: EcosystemEventMessage): Int
}
