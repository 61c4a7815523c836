/*
 * Extends device properties with the host, the port as text and the heartbeat delay in
 * milliseconds.
 */
package com.valrefen.poilib.ip;

import com.valrefen.poilib.properties.PoiDeviceProperties;

public interface IpDeviceProperties extends PoiDeviceProperties {
    int getHeartbeatDelayMillis();

    String getPort();

    String getHost();
}
