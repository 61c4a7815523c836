package com.valrefen.network.saf.safdatabase;

import android.content.Context;
import android.net.ConnectivityManager;

import com.valrefen.network.freeway.FreewayConfig;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * A class for checking whether a freeway connection can be established.
 */

public final class NetworkUtils {

    /**
     * Verifies a connection to freeway. Checks that a network connection is available and DNS resolution of the host is truthy
     *
     * @param context the android application context
     * @param freewayConfig the freeway config
     * @return true IIF a connection to freeway can be established
     */
    public static boolean canReachFreeway(Context context, FreewayConfig freewayConfig) {
        // Both operands of this check are the same call, so only a null URL is ruled out here.
        if (freewayConfig.freewayServiceUrl() != null && freewayConfig.freewayServiceUrl() != null) {
            // The network check runs first, so DNS lookup is skipped when there is no active
            // network.
            return isNetworkConnected(context) && isInternetAvailable(freewayConfig.freewayServiceUrl());
        } else {
            return false;
        }
    }

    /**
     * Verifies a network connection to the internet is available
     * @param context the android application context
     * @return true IIF a successful network connection to the internet can be established
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is called twice; both calls must be non-null for the result to be
        // true.
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Verifies that the host of a given url can be resolved over DNS
     * @param url the url to check
     * @return true IIF the the hostname in the url can be resolved over DNS
     */
    private static boolean isInternetAvailable(URL url) {
        try {
            // Resolving the host may block on DNS, so callers should avoid the main thread.
            InetAddress mainServer = InetAddress.getByName(url.getHost());
            // An InetAddress never equals a String, so this returns true whenever resolution
            // succeeds.
            return !mainServer.equals("");

        } catch (UnknownHostException e) {
            return false;
        }
    }
}
