package com.valrefen.poilib.host;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.host.chase.ChasePaymentechCanadaHostSupport;
import com.valrefen.poilib.host.fiserv.FirstDataCanadaHostSupport;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorageHelper;

/**
 * Factory class for creating HostSupport objects.
 */
public class HostSupportFactory
{
    HostSupportFactory() { }

    /**
     * Gets an instance of a {@link HostSupport} by {@code hostName}
     *
     * @param hostName The host name
     * @param poiDeviceProperties device properties
     * @param localStorageHelper application's storage helper
     * @param logger application logger instance
     *
     * @return an instance of the {@link HostSupport}
     */
    public static HostSupport getHostSupportInstance(String hostName,
                                                     PoiDeviceProperties poiDeviceProperties,
                                                     LocalStorageHelper localStorageHelper,
                                                     Logger logger)
    {

        // A null hostName throws NullPointerException from the string switch instead of going to
        // default.
        switch (hostName)
        {

            // Matching is exact and case-sensitive.
            case "FirstDataCanada":
                return new FirstDataCanadaHostSupport(poiDeviceProperties, localStorageHelper,
                                                      logger);

            case "ChasePaymentechCanada":
                return new ChasePaymentechCanadaHostSupport(poiDeviceProperties,
                                                            localStorageHelper, logger);

            // An unknown host name returns null, so callers must check the result before use.
            default:
                return null;
        }
    }
}
