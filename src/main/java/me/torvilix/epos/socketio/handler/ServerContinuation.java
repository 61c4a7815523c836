/*
 * Server-side bridge of the same kind: resumeWith puts the coroutine's resume object into the
 * BlockingQueue and blocks while a bounded queue is full. An interrupt during that wait is
 * printed, and the result is not queued.
 */
package me.torvilix.epos.socketio.handler;

import java.util.concurrent.BlockingQueue;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public class ServerContinuation implements Continuation<String> {
    BlockingQueue queue;

    public ServerContinuation(BlockingQueue queue){
        this.queue = queue;
    }
    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public void resumeWith(Object result) {
        try {
            queue.put(result);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
