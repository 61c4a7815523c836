package com.valrefen.fcc.sigcap

import com.valrefen.poilib.sigcap.SigCapResponse

/**
 * Outcome of a signature capture on the lane's device.
 */
interface SigCapCallback {
    fun onDataReceived(data: SigCapResponse)

    fun onFailure(error: String?, exception: Exception?)
}
