package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.network.freeway.saf.SafDatabase;

/**
 * Factory method for creating SafDatabase objects.
 */
public final class SafDatabaseFactory {
    private SafDatabaseFactory() {
        //DO NOT INSTANTIATE
    }

    /**
     * One shared instance per process, tied to the application context so no Activity is held.
     */
    private static SafDatabase INSTANCE;
    private static final Object lock = new Object();

    // Closes and forgets the shared instance
    static void clearInstance() {
        synchronized (lock) {
            if (INSTANCE != null) {
                INSTANCE.close();
            }
            INSTANCE = null;
        }
    }

    /**
     * Create an implementation of this interface to allow networking components to access the Store and Forward
     * Reversal queue.
     *
     * @param context The application context is needed for consistent Db access.
     *
     * @return the Application's safDatabase.
     */
    public static SafDatabase create(Context context) {
        synchronized (lock) {
            if (INSTANCE == null) {
                INSTANCE = new SafDatabaseImpl(context.getApplicationContext());
            }
        }

        // Read outside the lock; it can be null if clearInstance runs at the same moment.
        return INSTANCE;
    }
}
