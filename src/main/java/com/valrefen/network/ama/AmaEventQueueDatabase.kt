/*
 * Contract for a persistent ecosystem event queue: add events, replay queued ones, count them and
 * swap the logger.
 */
package com.valrefen.network.ama

import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.EcosystemEventMessage
import java.io.IOException

interface AmaEventQueueDatabase {
    @Throws(IOException::class) fun addEvent(ecosystemEventMessage: EcosystemEventMessage): Boolean

    fun runEvents()

    fun checkPendingEvents(): Int

    fun setLogger(logger: Logger)
}
