package com.valrefen.fcc.simple

import com.valrefen.fcc.FccKernel
import com.valrefen.fcc.LaneProgressListener
import com.valrefen.logger.Logger
import com.valrefen.poilib.LaneConnectionListener
import com.valrefen.poilib.LaneStatusListener
import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PoiDeviceConnectionError
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceProgressMessage
import java.util.TreeMap

/**
 * Keeps one FccSingleLaneManager per lane id and turns the kernel's attach, remove, open and close
 * events into status changes on that lane's listener.
 */
class SimpleFccManager(
    internal val kernel: FccKernel,
    enableProgressDisplay: Boolean = false
) {
    val logger: Logger get() = kernel.logger

    var laneConnectionListener: LaneConnectionListener<Int>? = null

    /**
     * Sorted by lane id, so getLanesWithAttachedDevices returns lanes in ascending id order.
     */
    internal val fccLanes = TreeMap<Int, FccSingleLaneManager>()

    var singleLaneListeners = HashMap<Int, FccCompositeLaneListener>()

    private val laneLock = Any()

    init {
        kernel.laneConnListener = object : LaneConnectionListener<Int> {
            override fun onLaneAttached(k: Int, v: PoiDeviceDriver) {
                synchronized(laneLock) {
                    // Reuses a manager made earlier by getSingleLaneManager, so a listener set
                    // before attach is kept.
                    if (fccLanes[k] == null) {
                        fccLanes[k] = FccSingleLaneManager(this@SimpleFccManager, k)
                    }
                }
                // Forward the lane's open/close events to its lane manager listener.
                kernel.addLaneStatusListener(k, object : LaneStatusListener<Int> {
                    override fun onLaneOpened(k: Int) {
                        fccLanes[k]?.listener?.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneOpen)
                    }

                    override fun onLaneClosed(k: Int) {
                        fccLanes[k]?.listener?.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneClosed)
                    }
                })

                // The outer listener is told only after the lane manager and its status forwarding
                // exist.
                laneConnectionListener?.onLaneAttached(k, v)

                // Lane either is ready or is about to call open().
                fccLanes[k]!!.apply {
                    if (fccLanes[k]!!.isOpen) {
                        fccLanes[k]!!.listener?.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneOpen)
                    } else {
                        fccLanes[k]!!.listener?.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneAttached)
                    }
                }
            }

            // Status listener is removed before LaneRemoved is sent, so no later open or close
            // event reaches the lane manager. The lane manager itself stays in fccLanes.
            override fun onLaneRemoved(k: Int, v: PoiDeviceDriver) {
                laneConnectionListener?.onLaneRemoved(k, v)
                kernel.removeLaneStatusListener(k)
                fccLanes[k]?.listener?.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneRemoved)
            }
        }

        // Without this flag, currentProgressMessage is never updated by the kernel.
        if (enableProgressDisplay) {
            kernel.progressListener = object : LaneProgressListener {
                override fun onProgress(k: Int, progressMessage: PoiDeviceProgressMessage) {
                    fccLanes[k]?.currentProgressMessage = progressMessage
                }
            }
        }
    }

    /**
     * Creates the manager on demand, so a caller can get it and set its listener before the lane
     * attaches.
     */
    fun getSingleLaneManager(k: Int): FccSingleLaneManager {
        return synchronized(laneLock) {
            fccLanes[k] ?: FccSingleLaneManager(this@SimpleFccManager, k).also {
                fccLanes[k] = it
            }
        }
    }

    /**
     * Matches by device name only; a device with no name is always reported as not attached.
     */
    fun isAttached(p: PoiDevice): Boolean {
        val name =
            p.properties.name ?: return false // If a name is not available, we can't check :(
        kernel.lanes.forEach {
            if (name == it.driver.underlyingDevice.properties.name) return true
        }
        return false
    }

    @Throws(PoiDeviceConnectionError::class)
    fun attachLane(p: PoiDevice) {
        if (isAttached(p)) {
            kernel.logger.i("Device ${p.properties.name} is already attached!")
            return
        }
        // Timeout in milliseconds: 60000 is one minute.
        kernel.attachLane(p.deviceDriver, 60000)
    }

    fun removeLaneIfAttached(deviceName: String?) {
        if (deviceName == null) return
        // Only a device the kernel knows by this name is removed; otherwise this does nothing.
        val laneId = kernel.getLaneIdIfAttached(deviceName)
        if (laneId != null) {
            kernel.logger.w("Lane ${laneId.toInt()} device was removed. Attempting driver cleanup.")
            kernel.removeLane(laneId.toInt())
        }
    }

    fun getLanesWithAttachedDevices(): List<FccSingleLaneManager> {
        return fccLanes.values.filter { it.hasDeviceAttached() }.toList()
    }
}
