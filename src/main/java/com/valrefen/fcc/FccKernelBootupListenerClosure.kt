/*
 * Drives a lane from power-up to ready. After a poll completes it waits 500 ms and reads device
 * info, and a completed device-info read calls bootupComplete. A poll failing with error code 3120
 * is polled again until maxTimeout milliseconds have passed since start, after which the lane is
 * removed. UNKNOWN_ERROR retries the device-info read after 500 ms; other failure codes and event
 * types are ignored.
 */
package com.valrefen.fcc

import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import java.util.Timer
import kotlin.concurrent.timerTask

internal class FccKernelBootupListenerClosure(
    private val kernel: FccKernel,
    private val driver: PoiDeviceDriver,
    private val bootupComplete: () -> Unit,
    private val start: Long,
    private val maxTimeout: Int,
    private val bootupLaneId: Int) : PoiEventListener {

    override fun onEvent(event: PoiEvent) {
        when (event.type) {
            PoiEventType.REQUEST_COMPLETE -> {
                event as RequestCompletePoiEvent
                kernel.logger.d("Request Complete: ${event.resultType}")
                if (event.resultType == RequestCompletePoiEvent.ResultType.POLL_COMPLETE) {
                    val timer = Timer()
                    timer.schedule(timerTask {
                        driver.readDeviceInfo()
                    }, 500)
                } else if (event.resultType == RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE) {
                    bootupComplete()
                }
            }
            PoiEventType.REQUEST_FAILED -> {
                val failEvent = event as ErrorPoiEvent
                when (failEvent.errorCode) {
                    3120 -> {
                        // Example: with start at 0 and maxTimeout 100000, a failure at 60000 ms
                        // polls again, while one at 101000 ms removes the lane.
                        if (System.currentTimeMillis() - start < maxTimeout) {
                            driver.pollDevice()
                        }
                        else kernel.removeLane(bootupLaneId)
                    }
                    ErrorCodes.UNKNOWN_ERROR -> {

                        val timer = Timer()
                        timer.schedule(timerTask {
                            driver.readDeviceInfo()
                        }, 500)
                    }
                }
            }
            else -> {}
        }
    }
}
