/*
 * Passes a Kotlin coroutine's result to blocking Java code: resumeWith puts the resume object into
 * the given BlockingQueue for a waiting thread. The empty context adds no dispatcher, and enqueue
 * failures are only logged.
 */
package me.torvilix.epos.socketio.handler;

import android.util.Log;

import java.util.concurrent.BlockingQueue;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public class ClientContinuation implements Continuation<String> {
    BlockingQueue queue;

    public ClientContinuation(BlockingQueue queue){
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
        } catch (Exception e){
            Log.e("HKHK", "resume exception"+e.getMessage());
        }

    }
}
