/*
 * Callbacks reporting a connected PoiDevice, or a named device's failure message.
 */
package com.valrefen.poilib.bluetooth;

import com.valrefen.poilib.PoiDevice;

public interface BluetoothDeviceCallbacks {
    
    void onDeviceConnected(PoiDevice device);
    
    void onDeviceFailure(String deviceName, String errorMessage);
}
