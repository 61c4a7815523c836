package com.valrefen.fcc.pal.parser

/**
 * The Map key for the PAL Package History file.
 *
 * @property deviceId The deviceId of the PAL package.
 * @property manifestName The PAL Manifest name.
 */
internal data class PalHistoryKey (
    val deviceId: String,
    val manifestName: String
)
