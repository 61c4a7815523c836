/*
 * Single-method callback that receives a list of available devices.
 */
package com.valrefen.poilib.bluetooth;

import java.util.List;

@FunctionalInterface
public interface BluetoothEventCallbacks<T> {
    void onDevicesAvailable(List<T> devices);
}
