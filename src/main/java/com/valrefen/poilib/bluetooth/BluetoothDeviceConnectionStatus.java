/*
 * Results that BluetoothDeviceHelper.connectDevice returns for a connection attempt.
 */
package com.valrefen.poilib.bluetooth;

public enum BluetoothDeviceConnectionStatus {
    CONNECTED,
    FAILED,
    ATTEMPTED,
    INVALID
}
