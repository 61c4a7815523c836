/*
 * Reports either a connected device with its channel or a failed connection.
 */
package com.valrefen.poilib.ip;

import com.valrefen.poilib.PoiDevice;

@Deprecated
public interface IpEventCallbacks {
    void onConnected(PoiDevice poiDevice, IpChannel ipChannel);

    void onUnableToConnect();
}
