package com.landicorp.robert.comm.link;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Stand-in for the Landi communication API (reader vendor SDK, not served): a queue that a reader fills and a caller drains
// with a timeout.
public class SyncQueue<T> {
    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();

    public void clear() {
        queue.clear();
    }

    public void increase(T value) {
        queue.add(value);
    }

    /** The next value, or null when none came within timeoutMs. */
    public T decrease(long timeoutMs) {
        try {
            return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
