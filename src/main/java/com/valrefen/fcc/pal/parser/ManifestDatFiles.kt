package com.valrefen.fcc.pal.parser

import com.valrefen.fcc.pal.PalFileHelper

/**
 * In some cases a *.DAT file will be included in the manifest.
 */
internal class ManifestDatFiles (
    val manifest: PalFileHelper.PalFile,
    val verifyDat: PalFileHelper.PalFile?
)
