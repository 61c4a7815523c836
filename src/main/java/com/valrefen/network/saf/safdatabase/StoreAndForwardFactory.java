package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.StoreAndForward;

/**
 * Factory class for creating {@link StoreAndForwardImpl} instances.
 */
public final class StoreAndForwardFactory {
    private StoreAndForwardFactory() {}

    /**
     * Create an {@link StoreAndForward} object.
     *
     * @param context The application context is needed for consistent Database access.
     * @param config  {@link OfflineConfig} offline configuration.
     * @return An instance of StoreAndForward.
     */
    public static StoreAndForward create(Context context, OfflineConfig config) {
        // A new instance is made on every call; there is no caching here, unlike
        // SafDatabaseFactory.
        return new StoreAndForwardImpl((context.getApplicationContext()), config);
    }
}
