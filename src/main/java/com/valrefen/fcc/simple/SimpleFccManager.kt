/*
 * Tracks one FccSingleLaneManager per lane id and turns the kernel's lane attach, remove, open and
 * close callbacks into CombinedPoiDeviceConnectionStatus updates on each lane manager's listener.
 * The constructor installs the kernel's connection listener and, when asked to, a progress
 * listener. Lane managers are created either by the attach callback or on demand by
 * getSingleLaneManager, both under laneLock, so each id maps to one manager. Callers attach
 * devices by PoiDevice, skipping any whose name is already on a kernel lane, and remove them by
 * device name.
 */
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

class SimpleFccManager(
    internal val kernel: FccKernel,
    enableProgressDisplay: Boolean = false
) {
    val logger: Logger get() = kernel.logger

    var laneConnectionListener: LaneConnectionListener<Int>? = null

    /**
     * Sorted by lane id, so getLanesWithAttachedDevices returns managers in ascending id order.
     */
    internal val fccLanes = TreeMap<Int, FccSingleLaneManager>()

    var singleLaneListeners = HashMap<Int, FccCompositeLaneListener>()

    /**
     * Guards creation of fccLanes entries so the attach callback and getSingleLaneManager never
     * build two managers for the same id.
     */
    private val laneLock = Any()

    init {
        // Replaces any connection listener already set on the kernel; outside code gets these
        // events through laneConnectionListener instead.
        kernel.laneConnListener = object : LaneConnectionListener<Int> {
            override fun onLaneAttached(laneId: Int, driver: PoiDeviceDriver) {
                synchronized(laneLock) {
                    // Reuses a manager made earlier by getSingleLaneManager, so a listener a
                    // caller already set on it keeps receiving events.
                    if (fccLanes[laneId] == null) {
                        fccLanes[laneId] = FccSingleLaneManager(this@SimpleFccManager, laneId)
                    }
                }
                // Forward the lane's open/close events to its lane manager listener.
                kernel.addLaneStatusListener(laneId, object : LaneStatusListener<Int> {
                    override fun onLaneOpened(laneId: Int) {
                        fccLanes[laneId]?.listener?.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneOpen)
                    }

                    override fun onLaneClosed(laneId: Int) {
                        fccLanes[laneId]?.listener?.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneClosed)
                    }
                })

                // The outside listener hears of the attach before the lane manager's own status
                // update below.
                laneConnectionListener?.onLaneAttached(laneId, driver)

                // Lane either is ready or is about to call open().
                fccLanes[laneId]!!.apply {
                    if (fccLanes[laneId]!!.isOpen) {
                        fccLanes[laneId]!!.listener?.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneOpen)
                    } else {
                        fccLanes[laneId]!!.listener?.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneAttached)
                    }
                }
            }

            override fun onLaneRemoved(laneId: Int, driver: PoiDeviceDriver) {
                laneConnectionListener?.onLaneRemoved(laneId, driver)
                // The status listener is dropped before LaneRemoved is sent, so later open/close
                // events from the kernel no longer reach this lane's listener; the lane manager
                // itself stays in fccLanes.
                kernel.removeLaneStatusListener(laneId)
                fccLanes[laneId]?.listener?.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneRemoved)
            }
        }

        // Only the latest progress message is kept on the lane manager; a message for a lane with
        // no manager yet is dropped.
        if (enableProgressDisplay) {
            kernel.progressListener = object : LaneProgressListener {
                override fun onProgress(laneId: Int, progressMessage: PoiDeviceProgressMessage) {
                    fccLanes[laneId]?.currentProgressMessage = progressMessage
                }
            }
        }
    }

    /**
     * Returns the existing manager or creates and stores one, so a caller can set a listener
     * before the lane is attached and the attach callback later reuses it.
     */
    fun getSingleLaneManager(laneId: Int): FccSingleLaneManager {
        return synchronized(laneLock) {
            fccLanes[laneId] ?: FccSingleLaneManager(this@SimpleFccManager, laneId).also {
                fccLanes[laneId] = it
            }
        }
    }

    /**
     * Compares by name against the underlying device of every kernel lane; a device with a null
     * name counts as not attached, so attachLane never skips it.
     */
    fun isAttached(device: PoiDevice): Boolean {
        val name =
            device.properties.name ?: return false // If a name is not available, we can't check :(
        kernel.lanes.forEach {
            if (name == it.driver.underlyingDevice.properties.name) return true
        }
        return false
    }

    /**
     * Does nothing if a lane already has a device of the same name; otherwise hands the driver to
     * the kernel, and the onLaneAttached callback above builds the lane manager when it fires.
     */
    @Throws(PoiDeviceConnectionError::class)
    fun attachLane(device: PoiDevice) {
        if (isAttached(device)) {
            kernel.logger.i("Device ${device.properties.name} is already attached!")
            return
        }
        kernel.attachLane(device.deviceDriver, 60000)
    }

    /**
     * A null name, or a name with no attached lane, is ignored; otherwise the kernel removes the
     * lane by id.
     */
    fun removeLaneIfAttached(deviceName: String?) {
        if (deviceName == null) return
        val laneId = kernel.getLaneIdIfAttached(deviceName)
        if (laneId != null) {
            kernel.logger.w("Lane ${laneId.toInt()} device was removed. Attempting driver cleanup.")
            kernel.removeLane(laneId.toInt())
        }
    }

    /**
     * Keeps only managers reporting hasDeviceAttached, in ascending lane id order, so managers
     * made on demand for lanes with no device are left out.
     */
    fun getLanesWithAttachedDevices(): List<FccSingleLaneManager> {
        return fccLanes.values.filter { it.hasDeviceAttached() }.toList()
    }
}
