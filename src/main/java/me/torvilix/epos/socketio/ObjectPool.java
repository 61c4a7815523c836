/*
 * Keeps a synchronized stack of reusable blocking queues: borrowing pops the most recently
 * returned queue, or creates a new one with capacity 5 when none is free.
 */
package me.torvilix.epos.socketio;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ObjectPool {
    private final ArrayList<BlockingQueue> freeStack = new ArrayList<BlockingQueue>();

    public synchronized BlockingQueue borrowObject() {
        if (freeStack.isEmpty()) {
            return new ArrayBlockingQueue<>(5);
        } else {
            return freeStack.remove(freeStack.size() - 1);
        }
    }

    public synchronized void returnObject(BlockingQueue obj) {
        freeStack.add(obj);
    }

}
