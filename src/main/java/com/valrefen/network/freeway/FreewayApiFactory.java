package com.valrefen.network.freeway;

import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.network.freeway.saf.StoreAndForward;

/**
 * Android singleton implementation of FreewayApi. The logic below makes sure that only one instance of the api
 * is available per runtime. There are defenders against creating multiple Freeway instances with different parameters.
 *
 */
public class FreewayApiFactory {

    private static final SoapSerializer serializer          = SoapSerializer.getInstance();
    private static final ScrubbingSerializer scrubbingSerializer = ScrubbingSerializer.getInstance();
    private static final Object      lock                = new Object();
    /**
     * Guarded by lock on write; read after the lock in create.
     */
    private static FreewayApi        INSTANCE            = null;

    /**
     * The cached first-call parameters are compared against on every later create.
     */
    private static        boolean             cacheValuesSet = false;
    private static        StoreAndForward     cacheSaf       = null;
    private static        int                 cacheTimeout   = 0;
    private static        boolean             cacheEnableTls = false;

    private FreewayApiFactory() {
        // voila you can't instantiate this!
    }

    public static void clearInstance() {
        //reset Singleton instance
        synchronized (lock) {
            // Resets the parameter cache as well, so a later create may use different arguments.
            INSTANCE = null;
            cacheValuesSet = false;
            cacheSaf = null;
            cacheTimeout = 0;
            cacheEnableTls = false;
        }
    }

    /**
     * Create a FreewayApi instance.
     *
     * @param safStorage        store and forward logic to utilize in different
     *                                     test modes
     * @param timeout              number of milliseconds to use for transport timeouts
     *
     * @return a global FreewayApi instance
     *
     * @throws                     IllegalArgumentException if the parameters differ from those
     *                                     of previously created api instances
     */
    public static FreewayApi create(StoreAndForward safStorage, int timeout) throws
                                                                             IllegalArgumentException {

        return FreewayApiFactory.create(safStorage, timeout, false);
    }

    /**
     * Create a FreewayApi instance.
     *
     * @param safStorage        store and forward logic to utilize in different
     *                                     test modes
     * @param timeout              number of milliseconds to use for transport timeouts
     * @param enablePciTlsVersion  flag to enable the PCI TLS version
     *
     * @return a global FreewayApi instance
     *
     * @throws                     IllegalArgumentException if the parameters differ from those
     *                                     of previously created api instances
     */
    public static FreewayApi create(StoreAndForward safStorage, int timeout, boolean enablePciTlsVersion) throws
                                                                                                         IllegalArgumentException {
        // throw an exception if anything was expected that didn't match
        sanityCheckVariables(safStorage, timeout, enablePciTlsVersion);
        
        synchronized (lock) {
            if (FreewayApiFactory.INSTANCE == null) {
                FreewayApiFactory.INSTANCE = new FreewayApiImpl(FreewayApiFactory.serializer,
                                                             FreewayApiFactory.scrubbingSerializer,
                                                             safStorage,
                                                             timeout,
                                                             enablePciTlsVersion);
            }
        }

        return FreewayApiFactory.INSTANCE;
    }

    /**
     * The first call records its arguments; every later call must pass the same safStorage
     * instance, compared by reference, the same timeout and the same TLS flag.
     */
    private static void sanityCheckVariables(StoreAndForward safStorage, int timeout, boolean enablePciTlsVersion) throws IllegalArgumentException {
        if (!cacheValuesSet) {
            cacheSaf = safStorage;
            cacheTimeout = timeout;
            cacheEnableTls = enablePciTlsVersion;
            cacheValuesSet = true;
        } else {
            if (cacheSaf != safStorage) {
                throw new IllegalArgumentException("Singleton values differ from requested params");
            }

            if (cacheTimeout != timeout) {
                throw new IllegalArgumentException("Singleton values differ from requested params");
            }

            if (cacheEnableTls != enablePciTlsVersion) {
                throw new IllegalArgumentException("Singleton values differ from requested params");
            }
        }
    }
}
