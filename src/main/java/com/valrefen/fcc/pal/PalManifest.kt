package com.valrefen.fcc.pal

import android.net.Uri

import com.valrefen.fcc.pal.engine.PalCommand
import com.valrefen.poilib.SemanticVersion

/** Describes a PAL package. */
data class PalManifest(
    /** The required name of the PAL. */
    val name: String,
    /** The required version of the PAL. */
    val version: SemanticVersion,
    /** The required manifest file for the PAL. */
    internal val manifestFile: Uri,
    /** The hash value for the PAL. */
    val hash: String?
) {
    /** The commands included in the PAL. */
    var commands: List<PalCommand> = emptyList()
    /** The VERSION command data. */
    var verifyData: PalVerifyDat? = null

    /** The file name of the PAL package. */
    val packageName = manifestFile.lastPathSegment
    /** Optional PAL variant. */
    var variant: String? = null
    /** Optional PAL description. */
    var description: String? = null
    /** Optional PAL type. */
    var type: String? = null
    /** Whether this PAL uses a schedule. */
    var useSchedule: Boolean = false
    /** Optional custom timeout value. */
    var timeout: Int? = null
}
