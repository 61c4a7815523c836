/*
 * Connection listener the kernel installs on its lane manager. onLaneRemoved reports an AMA detach
 * and saves any in-progress PAL state under the device serial, both to storage and to the kernel's
 * callback and reopen maps. It also sets the next bootup timeout from the current manifest, closes
 * and drops the executor, and tells the app. onLaneAttached creates the executor and chooses how
 * the lane becomes usable: through palBootup when stored manifests are pending, through a bootup
 * wait when attachLane gave a timeout, or at once otherwise.
 */
package com.valrefen.fcc

import com.valrefen.fcc.pal.engine.PendingPalCommands
import com.valrefen.poilib.LaneConnectionListener
import com.valrefen.poilib.PoiDeviceDriver

class FccKernelSetUpConnListenerClosure(private val kernel: FccKernel) : LaneConnectionListener<Int> {
    override fun onLaneRemoved(laneId: Int, driver: PoiDeviceDriver?) {
        val id = kernel.getDeviceId(driver)
        val amaId = getAmaDeviceId(driver)
        if (amaId != null) {
            kernel.deviceDetachEvent(amaId)
        }
        val executor = kernel.laneExecutorArray.get(laneId)
        val pendingPalCommands = executor?.pendingPalCommands

        kernel.rollingLog.w("Lane " + laneId + " removed! Detached device " + kernel.getDeviceName(driver) + " with serial " + id + ".")

        // Without a serial there is no key, so PAL state, callbacks and the reopen flag are not
        // kept for a later attach.
        if (id != null) {
            if (pendingPalCommands != null) {
                PendingPalCommands.storePalPendingCommands(id,
                    pendingPalCommands,
                    kernel.appContext,
                    kernel.logger)
                val manifest = pendingPalCommands.palProfile.manifests.get(pendingPalCommands.manifestId)
                // The manifest timeout is multiplied by 1000, so 120 becomes 120000 ms for the
                // next palBootup.
                manifest.timeout?.let { kernel.nextLaneBootupTimeout = it.toInt() * 1000 }
            }

            executor?.palUpdateCallbacks?.let { kernel.pendingPalCallbacksForDriver.put(id, it) }
            executor?.let {
                kernel.shouldOpenAfterReboot.put(id, it.shouldOpenAfterPalReboot())
            }
        }
        executor?.close()

        try {
            kernel.laneExecutorArray.removeAt(laneId)
        }
        catch (e: ArrayIndexOutOfBoundsException) {
            kernel.logger.i("$laneId was never fully attached.")
        }

        kernel.laneConnListener?.onLaneRemoved(laneId, driver)
    }

    override fun onLaneAttached(laneId: Int, driver: PoiDeviceDriver?) {
        kernel.rollingLog.i("Lane " + laneId + " attached! Attached device " + kernel.getDeviceName(driver) + ".")

        val laneExecutor = FccLaneExecutor(
            FccLane(laneId, driver!!),
            kernel.rollingLog,
            kernel.api,
            kernel.scrubbingSerializer,
            kernel.configHolder,
            kernel.executorService
        )

        // Removing consumes the timeout, so a later reattach of the same driver without a timeout
        // does not wait for bootup.
        val bootupTimeout = kernel.laneBootupTimeouts.remove(driver)

        if (PendingPalCommands.countPendingManifests(kernel.appContext) > 0) {
            kernel.rollingLog.i("POI device is booting up...")
            kernel.palBootup(laneId, laneExecutor, driver, bootupTimeout?:DEFAULT_PAL_TIMEOUT_MILLIS)
        } else {
            if (bootupTimeout != null) {
                kernel.bootupListener(laneId, bootupTimeout) { kernel.laneAttached(laneId, driver, laneExecutor) }
            } else kernel.laneAttached(laneId, driver, laneExecutor)
        }
    }
}
