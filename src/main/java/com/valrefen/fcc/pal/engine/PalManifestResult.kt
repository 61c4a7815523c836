/*
 * Records the outcome of one manifest's install attempt: whether it was installed, any validation
 * errors or exception, and identifying fields copied from the manifest at construction.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.PalManifest
import com.valrefen.network.ama.models.PalValidationError

//represents a set of results from attempting to install a type
class PalManifestResult(manifest: PalManifest,
                        val manifestInstalled: Boolean,
                        val validateErrors: List<PalValidationError>? = null,
                        val exception: PalUpdateOperationFailedException? = null) {
    /**
     * The manifest is a plain constructor parameter, not a property, so only these copied values
     * are kept.
     */
    val packageName: String? = manifest.packageName
    val manifestName: String = manifest.name
    val manifestHash: String? = manifest.hash
    val manifestVariant: String? = manifest.variant
    /**
     * The version is stored in its toString form, whatever its type.
     */
    val manifestVersion: String = manifest.version.toString()

    override fun toString(): String {
        return "PalManifestResult(packageName='$packageName', manifestName='$manifestName', manifestInstalled=$manifestInstalled, validateErrors=$validateErrors, manifestHash=$manifestHash, manifestVariant=$manifestVariant, manifestVersion=$manifestVersion, exception=$exception)"
    }
}
