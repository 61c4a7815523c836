/*
 * One-shot boolean result passed between threads: setResult posts into a one-slot queue, and
 * getResult waits for it up to a timeout and returns SUCCESS, FAILURE or TIMEOUT. After the first
 * getResult, the value is cached until reset is called.
 */
package com.valrefen.upp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class AsyncBooleanEvent {
    static final int SUCCESS = 1;
    static final int FAILURE = 0;
    static final int TIMEOUT = -1;

    private volatile int value = TIMEOUT;
    private final LinkedBlockingQueue<Boolean> queue = new LinkedBlockingQueue<>(1);
    private volatile boolean doneWaiting = false;

    int getResult(long timeout) {
        // Later calls return the cached value at once, even TIMEOUT, and ignore any result posted
        // since.
        if (doneWaiting) {
            return value;
        }
        try {
            Boolean b = queue.poll(timeout, TimeUnit.MILLISECONDS);
            if (b != null) {
                value = b ? SUCCESS : FAILURE;
            }
        } catch (InterruptedException e) {
            // Interrupted: the current value is returned unchanged
        } finally{
            doneWaiting = true;
        }

        return value;
    }

    public void setResult(boolean pos) {
        // If a result is already waiting in the slot, offer refuses the new one and it is dropped.
        queue.offer(pos);
    }

    public void reset() {
        // Removes any pending result so that a stale answer cannot satisfy the next wait.
        queue.poll();
        doneWaiting = false;
        value = TIMEOUT;
    }
}
