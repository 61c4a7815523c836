package com.valrefen.fcc.pal

import com.valrefen.fcc.pal.engine.PalVerifyCommand
import com.valrefen.poilib.SemanticVersion

/** A container for the information that appears in a Verify.dat file. */
data class PalVerifyDat(
    /** The name of the PAL. */
    val name: String,
    /** The version of the PAL. */
    val version: SemanticVersion
) {
    /** The verify commands of the PAL. */
    var commands: List<PalVerifyCommand> = emptyList()
    /** The PAL description. */
    var description: String? = null
    /** Whether this PAL uses a schedule. */
    var useSchedule: Boolean = false
    /** The PAL "Variant". */
    var variant: String? = null

    companion object {
        /**
         * Creates the verify data from a parsed manifest dictionary, falling back to the manifest's values.
         */
        fun fromParsed(manifest: PalManifest, manifestDictionary: HashMap<String, Any>, commands: List<PalVerifyCommand>): PalVerifyDat {
            // Each value falls back to the manifest's own when the key is missing or holds a
            // different type.
            val name = manifestDictionary["NAME"] as? String ?: manifest.name
            val version = manifestDictionary["VERSION"] as? SemanticVersion ?: manifest.version
            val dat = PalVerifyDat(name, version)
            // A missing or non-Boolean SCHEDULED entry keeps the manifest's schedule setting.
            val useSchedule = (manifestDictionary["SCHEDULED"] as? Boolean) ?: manifest.useSchedule
            dat.useSchedule = useSchedule
            dat.description = manifestDictionary["DESCRIPTION"] as? String ?: manifest.description
            // An explicit null VARIANT also falls back, so it can never clear a variant set on the
            // manifest.
            dat.variant = manifestDictionary["VARIANT"] as? String? ?: manifest.variant
            // The commands are passed in separately and are not read from the dictionary.
            dat.commands = commands
            return dat
        }
    }
}
