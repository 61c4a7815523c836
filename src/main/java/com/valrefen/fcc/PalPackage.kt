/*
 * Holds a package name and its manifest details and turns them, together with the validation
 * errors, into event data in the same field order.
 */
package com.valrefen.fcc

import com.valrefen.network.ama.models.PalEventData
import com.valrefen.network.ama.models.PalValidationError

data class PalPackage(
    val packageName: String,
    val manifestHash: String,
    val manifestName: String,
    val manifestVariant: String,
    val manifestVersion: String
) {

    /**
     * The errors are passed on as given, even when null.
     */
    fun toPalEventData(validationErrors: List<PalValidationError>?): PalEventData {
        return PalEventData(
            packageName,
            manifestHash,
            manifestName,
            manifestVariant,
            manifestVersion,
            validationErrors
        )
    }

}
