/*
 * Finds customer-display devices on the local network through Android's network service discovery
 * and reports each one, resolved to host address, port and name, to one caller-supplied
 * SearchListener. A single shared instance holds the NsdManager, the current SearchListener and
 * the per-search DiscoveryListener. searchDevice registers a fresh wrapper listener whose events
 * pass through only while it is still the active one. Found services go on to a resolve step and
 * then to onFindDevice. stopSearch clears the listener before stopping, so callbacks that arrive
 * late are dropped instead of reaching a caller who has moved on.
 */
package com.telredex.cdlib;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public class Manager {
    /**
     * Plain mutable holder for one resolved service, built in onServiceResolved from the host
     * address, port and service name.
     */
    public static class Device {
        private String ip;
        private int port;
        private String name;

        public Device(String ip, int port, String name) {
            this.ip = ip;
            this.port = port;
            this.name = name;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    private Context context;
    private NsdManager nsdManager;

    /**
     * Lazily creates the one instance on first call. The Context passed then is the one kept, and
     * later calls ignore their argument.
     */
    public static Manager getInstance(Context context) {

        if (Instance == null) {
            Instance = new Manager(context);
        }
        return Instance;
    }

    private static Manager Instance = null;

    private Manager(Context context) {
        this.context = context;
        // The NsdManager fetched here backs every discovery, stop and resolve call below.
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public interface SearchListener {
        void onFail(int errorCode, String reason);

        void onStop();

        void onFindDevice(Device device);
    }

    private SearchListener listener;

    /**
     * Identity of the current search's wrapper listener. Callbacks from an older search compare
     * unequal to it and are filtered out.
     */
    private NsdManager.DiscoveryListener activeDiscoveryListener;


    /**
     * A search already running is stopped first, so at most one SearchListener receives events at
     * a time.
     */
    public void searchDevice(int nation, SearchListener listener) {
        if (this.listener != null) {
            stopSearch();
        }
        this.listener = listener;
        // For example, nation 1 gives the DNS-SD type "_BindoCustomerDisplay1._tcp.".
        String type = "_BindoCustomerDisplay" + nation + "._tcp.";
        activeDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Found, stopped and start-failed events from a wrapper replaced by a newer search
                // are dropped, so an old search cannot report to the new listener.
                if (this == activeDiscoveryListener)
                    discoveryListener.onStartDiscoveryFailed(serviceType, errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                discoveryListener.onStopDiscoveryFailed(serviceType, errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                discoveryListener.onDiscoveryStarted(serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                if (this == activeDiscoveryListener)
                    discoveryListener.onDiscoveryStopped(serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                if (this == activeDiscoveryListener)
                    discoveryListener.onServiceFound(serviceInfo);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                discoveryListener.onServiceLost(serviceInfo);
            }
        };
        // Discovery runs asynchronously, and results arrive only through the wrapper's callbacks.
        nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, activeDiscoveryListener);
    }

    /**
     * Does nothing when no search is active, which is the case both before any search and after a
     * previous stop.
     */
    public void stopSearch() {
        if (listener == null) {
            return;
        }
        try {
            // The listener is cleared before stopping, so the onDiscoveryStopped that follows
            // finds it null and does not call onStop for a stop the caller asked for.
            listener = null;
            nsdManager.stopServiceDiscovery(activeDiscoveryListener);
        } catch (Exception e) {
            // Any exception from stopServiceDiscovery is printed and swallowed, so stopSearch
            // never throws.
            e.printStackTrace();
        }

    }

    /**
     * Shared handler behind every wrapper. It reads the current listener field at call time, so
     * events after a stop go nowhere.
     */
    private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            if (listener != null)
                listener.onFail(errorCode, serviceType);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {

        }

        @Override
        public void onDiscoveryStarted(String serviceType) {

        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            if (listener != null)
                listener.onStop();
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // A new ResolveListener is built for each found service because NsdManager rejects a
            // resolve listener that is still in use by another resolve.
            nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    resolveListener.onResolveFailed(info, errorCode);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo info) {
                    resolveListener.onServiceResolved(info);
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {

        }
    };

    /**
     * Shared resolve handler. Resolve failures are ignored, so a service that cannot be resolved
     * is never reported.
     */
    private NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {

        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            // The device address is the textual form of the resolved host's InetAddress.
            Device device = new Device(
                    serviceInfo.getHost().getHostAddress(),
                    serviceInfo.getPort(),
                    serviceInfo.getServiceName()
            );
            // Only a listener that is still set gets the device, so a resolve that finishes after
            // stopSearch is dropped.
            if (listener != null)
                listener.onFindDevice(device);
        }
    };


}
