/*
 * Adapts Android Bluetooth devices to the library's helper interface. getAvailableDevices hands
 * the adapter's bonded devices to the event callbacks passed into that call. connectDevice wraps a
 * chosen device in an UppBluetoothDevice and hands it to the callbacks given at construction.
 */
package com.valrefen.androidtetra.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valrefen.poilib.bluetooth.BluetoothDeviceCallbacks;
import com.valrefen.poilib.bluetooth.BluetoothDeviceConnectionStatus;
import com.valrefen.poilib.bluetooth.BluetoothDeviceHelper;
import com.valrefen.poilib.bluetooth.BluetoothEventCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class UppBluetoothHelper implements BluetoothDeviceHelper<BluetoothDevice>
{
    private final BluetoothDeviceCallbacks callbacks;

    public UppBluetoothHelper(BluetoothDeviceCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    public BluetoothDeviceConnectionStatus connectDevice(BluetoothDevice device)
    {
        // No socket is opened here, and the result is always CONNECTED; the RFCOMM connection is
        // made later, when the wrapped device's getDeviceDriver runs.
        UppBluetoothDevice uppDevice = new UppBluetoothDevice(device);
        this.callbacks.onDeviceConnected(uppDevice);

        return BluetoothDeviceConnectionStatus.CONNECTED;
    }

    @Override
    public void getAvailableDevices(BluetoothEventCallbacks<BluetoothDevice> callbacks)
    {
        // The parameter shadows the field, and a null argument makes the call do nothing. Only
        // devices already bonded are listed, and no discovery scan is started.
        if (callbacks != null)
        {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> bondedDevices = defaultAdapter.getBondedDevices();
            List<BluetoothDevice> toReturn = new ArrayList<>(bondedDevices);

            callbacks.onDevicesAvailable(toReturn);
        }
    }

    @Override
    public void cancel()
    {

    }
}
