package com.valrefen.fcc.pal.engine

import java.util.UUID

/**
 * Holds the results of a finished PAL update.
 */
class PalUpdateSuccessResponse(
    val id : UUID, // The uuid of the PAL update.
    val manifestResults: List<PalManifestResult> = listOf()
)
