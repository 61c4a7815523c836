/*
 * Pairs a fixed PAL location URI with a reassignable list of manifests.
 */
package com.valrefen.fcc.pal

import android.net.Uri

class PalProfile(
    val palLocation: Uri,
    var manifests: List<PalManifest>
)
