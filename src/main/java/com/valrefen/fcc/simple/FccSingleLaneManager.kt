package com.valrefen.fcc.simple

import android.net.Uri
import com.valrefen.fcc.FccCallbacks
import com.valrefen.fcc.FccFailureResponse
import com.valrefen.fcc.FccLaneOperationFailedException
import com.valrefen.fcc.FccResponseCallback
import com.valrefen.fcc.FccSuccessResponse
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse
import com.valrefen.fcc.pal.engine.PalUpdateSuccessResponse
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceProgressMessage
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID

/**
 * One lane of a [SimpleFccManager]: runs requests on it through the kernel and tells its
 * [FccCompositeLaneListener] about the device state, progress and the request running.
 */
class FccSingleLaneManager(
    private val manager: SimpleFccManager,
    val laneId: Int
) {
    private var compositeListener: FccCompositeLaneListener? = null

    val listener: FccCompositeLaneListener?
        get() = compositeListener

    /**
     * Sets the listener and tells it the lane's state at once when a device is attached.
     */
    fun setListener(listener: FccCompositeLaneListener?) {
        compositeListener = listener
        if (listener != null && hasDeviceAttached()) {
            listener.onConnectionStatusChanged(
                if (isOpen) CombinedPoiDeviceConnectionStatus.LaneOpen else CombinedPoiDeviceConnectionStatus.LaneAttached
            )
        }
    }

    var currentProgressMessage: PoiDeviceProgressMessage? = null
        internal set(value) {
            field = value
            compositeListener?.onProgressMessageChanged(value)
        }

    val isOpen: Boolean
        get() = manager.kernel.isOpen(laneId)

    val driver: PoiDeviceDriver?
        get() = manager.kernel.getLaneDriver(laneId)

    fun hasDeviceAttached(): Boolean = driver != null

    /**
     * @return the id of the request, or null when no device is attached to the lane.
     */
    @Throws(FccLaneOperationFailedException::class, MalformedURLException::class)
    fun runTransaction(request: TransactionRequest, url: URL, callbacks: FccCallbacks): UUID? {
        val wrapped = FccCallbacks(
            object : FccResponseCallback {
                override fun onSuccess(response: FccSuccessResponse) {
                    callbacks.responseCallback.onSuccess(response)
                    compositeListener?.onCurrentTransactionChanged(null)
                }

                override fun onFailure(response: FccFailureResponse) {
                    callbacks.responseCallback.onFailure(response)
                    compositeListener?.onCurrentTransactionChanged(null)
                }
            },
            callbacks.reversalCallbacks,
            callbacks.cardDataReceivedCallback,
            callbacks.aidSelectionCallback
        )
        val id = manager.kernel.runTransaction(request, url, laneId, wrapped)
        if (id != null) compositeListener?.onCurrentTransactionChanged(id)
        return id
    }

    /**
     * Applies the PAL package at [palManifestFile] to the lane's device.
     * @return the id of the request, or null when no device is attached to the lane.
     */
    fun runPalUpdate(palManifestFile: Uri, callbacks: PalUpdateCallbacks): UUID? {
        val id = manager.kernel.runPalUpdate(palManifestFile, laneId, object : PalUpdateCallbacks {
            override fun onSuccess(response: PalUpdateSuccessResponse) {
                callbacks.onSuccess(response)
                compositeListener?.onCurrentTransactionChanged(null)
            }

            override fun onFailure(response: PalUpdateFailureResponse) {
                callbacks.onFailure(response)
                compositeListener?.onCurrentTransactionChanged(null)
            }
        })
        if (id != null) compositeListener?.onCurrentTransactionChanged(id)
        return id
    }
}
