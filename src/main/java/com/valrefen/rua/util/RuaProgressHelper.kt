/*
 * Sends progress messages to a listener and runs timed jobs on a single scheduler thread. The
 * results approved, declined and cancelled are shown for three seconds and then revert to IDLE,
 * while any other message is sent at once and cancels the scheduled jobs. currentTask holds the
 * active job, and starting the idle poll moves the previous job to pendingFinalMessageTask so both
 * can be cancelled together.
 */
package com.valrefen.rua.util

import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceProgressMessage
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * For example, APPROVED is sent now and IDLE follows 3 seconds later, unless another update
 * cancels it first.
 */
private const val UPDATE_DELAY_SECONDS = 3L

class RuaProgressHelper {
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    private val lockObj = Any()

    private var currentTask: ScheduledFuture<*>? = null
    private var pendingFinalMessageTask: ScheduledFuture<*>? = null

    var progressListener: PoiDeviceProgressListener? = null

    var currentMessage: PoiDeviceProgressMessage = PoiDeviceProgressMessage.IDLE
        private set

    fun updateProgress(message: PoiDeviceProgressMessage) {
        when (message) {
            PoiDeviceProgressMessage.APPROVED,
            PoiDeviceProgressMessage.DECLINED,
            PoiDeviceProgressMessage.CANCELLED -> {
                this.updateMessageWithDelay(message, afterMessage = PoiDeviceProgressMessage.IDLE)
            }
            else -> {
                this.updateMessage(message)
            }
        }
    }

    fun updateMessageWithDelay(message: PoiDeviceProgressMessage, afterMessage: PoiDeviceProgressMessage) {
        // Does nothing when no listener is set, so nothing is scheduled either.
        progressListener?.let { listener ->
            synchronized(lockObj) {
                this.updateMessage(message)

                currentMessage = message
            }

            // updateMessage has already cancelled the older jobs, so this revert job becomes the
            // only current one.
            currentTask = executor.schedule({
                synchronized(lockObj) {
                    //Need to break early if we've been interrupted
                    if (Thread.interrupted()) {
                        return@schedule
                    }

                    currentMessage = afterMessage
                    listener.onProgressMessage(afterMessage)
                }
            }, UPDATE_DELAY_SECONDS, TimeUnit.SECONDS)
        }
    }

    private fun updateMessage(currentMessage: PoiDeviceProgressMessage) {
        progressListener?.let { listener ->
            synchronized(lockObj) {
                cancelCurrentTask()

                this.currentMessage = currentMessage
                listener.onProgressMessage(currentMessage)
            }
        }
    }

    fun startIdlePoll(seconds: Long, idleAction: () -> Unit) {
        synchronized(lockObj) {
            // Keeps a pending revert-to-IDLE job alive while the poll takes over currentTask, so
            // cancelCurrentTask still cancels both.
            pendingFinalMessageTask = currentTask
            // The initial delay is 0, so idleAction runs right away and then again each given
            // number of seconds after the previous run ends.
            currentTask = executor.scheduleWithFixedDelay({
                synchronized(lockObj) {
                    //Need to break early if we've been interrupted
                    if (Thread.interrupted()) {
                        return@scheduleWithFixedDelay
                    }

                    idleAction.invoke()
                }
            }, 0, seconds, TimeUnit.SECONDS)
        }
    }

    fun setPendingFailureAction(seconds: Long, failureAction: () -> Unit) {
        synchronized(lockObj) {
            // Replaces any scheduled jobs, and a later progress update or cancel removes this
            // failure action before it fires.
            cancelCurrentTask()
            currentTask = executor.schedule( {
                failureAction.invoke()
            }, seconds, TimeUnit.SECONDS)
        }
    }


    fun cancelScheduledJobs() {
        synchronized(lockObj) {
            cancelCurrentTask()
        }
    }

    /**
     * Callers must hold lockObj, because both task fields are read and cleared here.
     */
    private fun cancelCurrentTask() {
        pendingFinalMessageTask?.let {
            it.cancel(true)
            pendingFinalMessageTask = null
        }

        currentTask?.let {
            it.cancel(true)
            currentTask = null
        }
    }
}
