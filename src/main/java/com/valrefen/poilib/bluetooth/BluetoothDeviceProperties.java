/*
 * Adds a device name and address to the PoiDeviceProperties contract.
 */
package com.valrefen.poilib.bluetooth;

import com.valrefen.poilib.properties.PoiDeviceProperties;

public interface BluetoothDeviceProperties extends PoiDeviceProperties {
    String getDeviceName();

    String getDeviceAddress();
}
