package com.valrefen.ram.comm

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Set result of PoI event, and wait for the result with a timeout.
 * Only a single result can be pending at a time.
 */
class AsyncBooleanEvent {
    /**
     * Results returned by getResult; TIMEOUT is also the value after reset.
     */
    companion object {
        const val FAILURE = 0
        const val SUCCESS = 1
        const val TIMEOUT = -1
    }

    @Volatile
    private var value: Int = TIMEOUT

    @Volatile
    private var doneWaiting: Boolean = false

    // Bounded queue holding at most one pending result
    private val queue = LinkedBlockingQueue<Boolean>(1)

    /**
     * Blocks for given timeout until a result has been reported, or
     * TIMEOUT is returned, as appropriate.
     * @return Result
     */
    fun getResult(timeoutMillis: Long): Int {
        // Once a wait has finished, later calls return the cached value without polling again
        // until reset.
        if (!doneWaiting) {
            try {
                val item = queue.poll(timeoutMillis, TimeUnit.MILLISECONDS)
                value = when (item) {
                    null -> TIMEOUT
                    true -> SUCCESS
                    false -> FAILURE
                }
            } catch (e: InterruptedException) {
                // Leave result as TIMEOUT
            } finally {
                doneWaiting = true
            }
        }
        return value
    }

    /**
     * Set a result (can be called before getResult if desired by caller).
     */
    fun setResult(result: Boolean) {
        // The queue holds one item, so a second result before it is consumed is dropped by offer.
        queue.offer(result)
    }

    /**
     * Drains any stale result so a late ACK or NAK from a previous attempt cannot satisfy the next
     * wait.
     */
    fun reset() {
        queue.poll()
        doneWaiting = false
        value = TIMEOUT
    }
}
