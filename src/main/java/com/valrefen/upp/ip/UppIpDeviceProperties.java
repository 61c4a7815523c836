/*
 * Holds the immutable IP connection settings of a UPP device: host and port as strings, a display
 * name formed as host, colon and port, and a heartbeat delay that defaults to 5000 ms when the
 * two-argument constructor is used. The connection type is always IP, and the driver version is a
 * fixed string.
 */
package com.valrefen.upp.ip;

import com.valrefen.poilib.ip.IpDeviceProperties;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.upp.AbstractUppDeviceProperties;

public final class UppIpDeviceProperties extends AbstractUppDeviceProperties implements IpDeviceProperties {

    private final String name;
    private final String host;
    private final String port;
    private final int heartbeatDelayMillis;

    /** Heartbeat delay in millis default */
    private static final int HEARTBEAT_DELAY_DEFAULT = 5000;

    public UppIpDeviceProperties(String host, String port) {
        this(host, port, HEARTBEAT_DELAY_DEFAULT);
    }

    public UppIpDeviceProperties(String host, String port, int heartbeatDelayMillis) {
        this.host = host;
        this.port = port;
        // For example, host "pinpad" and port "9100" give the name "pinpad:9100"; no validation is
        // done, so null parts appear as "null".
        this.name = host + ":" + port;
        this.heartbeatDelayMillis = heartbeatDelayMillis;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PoiDeviceConnectionType getConnectionType() {
        return PoiDeviceConnectionType.IP;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public int getHeartbeatDelayMillis() {
        return heartbeatDelayMillis;
    }

    @Override
    public String getDriverVersion() {
        return "1.34.0";
    }
}
