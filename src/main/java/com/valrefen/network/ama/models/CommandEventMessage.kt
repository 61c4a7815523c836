package com.valrefen.network.ama.models

/**
 * This class encapsulates an AMA command event so that the execution status of the command could be reported back.
 */
data class CommandEventMessage(val commandId: String, val commandEvent: CommandEvent) {
    // Response text that might be specific to some command context.
    var responseText: String? = null
    /**
     * Optional extra data to report with the event; null when there is none.
     */
    var eventData: EventData? = null
}
