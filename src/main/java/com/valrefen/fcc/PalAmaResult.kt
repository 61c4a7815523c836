/*
 * Pairs an event with its response text and builds its event data from the package and the
 * validation errors each time eventData is read.
 */
package com.valrefen.fcc

import com.valrefen.network.ama.models.EcosystemEvent
import com.valrefen.network.ama.models.PalEventData
import com.valrefen.network.ama.models.PalValidationError

class PalAmaResult(
    val event: EcosystemEvent,
    private val palPackage: PalPackage,
    val responseText: String?,
    private val validationErrors: List<PalValidationError>?
) {
    val eventData: PalEventData
        get() = palPackage.toPalEventData(validationErrors)
}
