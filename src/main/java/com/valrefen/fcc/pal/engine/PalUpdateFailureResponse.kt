package com.valrefen.fcc.pal.engine

import java.util.UUID

/**
 * Wrapper class for holding relevant data when updating PAL fails.
 * @property manifestResults A list of what actions were taken while making the PAL updates
 */
class PalUpdateFailureResponse(
    val id: UUID,
    val exception: PalUpdateOperationFailedException,
    val manifestResults: List<PalManifestResult> = listOf()
) {

    /**
     * Null when the exception was built without a message; build always supplies one.
     */
    fun errorMessage(): String? = exception.message
}
