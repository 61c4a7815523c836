package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.network.freeway.saf.ReplayEngine;

/**
 * Provides a singular instance of {@link ReplayEngine}
 */

public class  ReplayEngineFactory {

    /**
     * Guards lazy creation so concurrent callers get the same engine.
     */
    private static final Object lock = new Object();

    private static ReplayEngine INSTANCE;

    /**
     * Provides a singular instance of {@link ReplayEngine}
     * @param context the android application context
     * @param freewayClient the freeway api client
     * @return a singular instance of {@link ReplayEngine}
     */
    public static ReplayEngine create(Context context, FreewayApi freewayClient) {
        synchronized (lock) {
            if(null == INSTANCE) {
                // The application context is kept so the singleton does not hold an Activity;
                // later calls ignore their arguments.
                INSTANCE = new ReplayEngineImpl(context.getApplicationContext(), freewayClient);
            }
        }
        // Read outside the lock, but only after this thread has passed through it.
        return INSTANCE;
    }
}
