/*
 * Connects a device of type T, lists available ones through a callback, or cancels.
 */
package com.valrefen.poilib.bluetooth;

public interface BluetoothDeviceHelper<T> {
    void cancel();

    BluetoothDeviceConnectionStatus connectDevice(T device);

    void getAvailableDevices(BluetoothEventCallbacks<T> callback);
}
