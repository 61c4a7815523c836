package com.valrefen.fcc.simple

import com.valrefen.poilib.PoiDeviceProgressMessage
import java.util.UUID

/**
 * Everything one lane reports to the POS: device state, progress messages and the request running.
 */
interface FccCompositeLaneListener {
    fun onConnectionStatusChanged(connectionStatus: CombinedPoiDeviceConnectionStatus)

    fun onProgressMessageChanged(poiDeviceProgressMessage: PoiDeviceProgressMessage?)

    /**
     * The id of the request now running on the lane, or null when it has finished.
     */
    fun onCurrentTransactionChanged(transactionUuid: UUID?)
}
