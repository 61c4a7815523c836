/*
 * Carries one ecosystem event plus optional, mutable details; because only the event is a
 * constructor property, it alone takes part in data-class equality, hashing and toString.
 */
package com.valrefen.network.ama.models

data class EcosystemEventMessage(
    val ecosystemEvent: EcosystemEvent
) {
    var deviceId: String? = null
    var applicationAttributes: List<KeyValue>? = null
    var machineAttributes: List<KeyValue>? = null
    var responseText: String? = null
    var eventData: EventData? = null
    var aggregateName: String? = null
}
