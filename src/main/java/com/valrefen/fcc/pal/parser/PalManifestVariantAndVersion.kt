/*
 * Holds a manifest's semantic version together with an optional, nullable variant name.
 */
package com.valrefen.fcc.pal.parser

import com.valrefen.poilib.SemanticVersion

data class PalManifestVariantAndVersion (
    val version: SemanticVersion,
    val variant: String?
) {}
