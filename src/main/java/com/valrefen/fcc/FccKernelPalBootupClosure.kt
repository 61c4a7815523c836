/*
 * Runs after a newly attached device has booted and decides whether an interrupted PAL update
 * resumes. With stored pending commands, it removes the callbacks and reopen flag saved under the
 * device serial, falling back to the kernel-wide callbacks and to true, so each applies only once.
 * It then either opens the lane and, once open, registers the executor, continues the update and
 * notifies the listener, or continues the update and attaches directly. Without pending commands
 * it closes the lane and attaches it.
 */
package com.valrefen.fcc

import com.valrefen.fcc.pal.engine.PendingPalCommands
import com.valrefen.poilib.PoiDeviceDriver

internal class FccKernelPalBootupClosure(
    private val kernel: FccKernel,
    private val device: PoiDeviceDriver,
    private val newLane: FccLaneExecutor,
    private val laneId: Int) : () -> Unit {
    override fun invoke() {
        val driver = device
        val context = kernel.appContext
        val pendingPalCommands = PendingPalCommands.retrievePalPendingCommands(driver, context, kernel.logger)
        if (pendingPalCommands != null) {
            val serial = kernel.getDeviceId(device)
            val callbacks = kernel.pendingPalCallbacksForDriver.remove(serial) ?: kernel.pendingPalCallbacks
            val shouldOpenAfterReboot = kernel.shouldOpenAfterReboot.remove(serial) ?: true
            if (shouldOpenAfterReboot ) {
                newLane.openLaneForPal(device, laneId, kernel.kernelLaneStatusListener) {
                    kernel.laneExecutorArray.put(laneId, newLane)
                    newLane.continueUpdate(pendingPalCommands, shouldOpenAfterReboot, kernel.laneManager, context, callbacks, kernel.kernelLaneStatusListener)
                    kernel.laneConnListener?.onLaneAttached(laneId, device)
                }
            } else {
                newLane.continueUpdate(pendingPalCommands, shouldOpenAfterReboot, kernel.laneManager, context, callbacks, kernel.kernelLaneStatusListener)
                kernel.laneAttached(laneId, device, newLane)
            }
        } else {
            device.closeLane()
            kernel.laneAttached(laneId, device, newLane)
        }
    }
}
