/*
 * Tracks one PAL run's position (manifest, command and activation level), its device driver and
 * its per-manifest results, which hasManifestErrors checks for failed installs.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.PalProfile
import com.valrefen.poilib.PoiDeviceDriver
import java.util.UUID

/**
 * Holds our workflow state.
 */
class PalEngineState (
    val id: UUID,
    val palProfile: PalProfile,
    var manifestId: Int,
    var commandId: Int,
    var level : PalCommandActivationMethod,
    val driver: PoiDeviceDriver) {

    // Results of each manifest processed so far.
    val manifestProgress: MutableList<PalManifestResult> = mutableListOf()
    var verifyState = PalVerifyState()

    fun hasManifestErrors(): Boolean {
        // Empty progress yields false, and a single uninstalled manifest makes it true.
        val installErrorsOccured = manifestProgress.count { result -> !result.manifestInstalled }
        return installErrorsOccured > 0
    }

}
