/*
 * Holds the name and address of a Bluetooth device for the UPP layer. Both are read once when the
 * object is built. It also reports the connection type as Bluetooth and a fixed driver version
 * string.
 */
package com.valrefen.androidtetra.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.valrefen.poilib.bluetooth.BluetoothDeviceProperties;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.upp.AbstractUppDeviceProperties;

@SuppressWarnings("unused")
public final class UppBluetoothDeviceProperties extends AbstractUppDeviceProperties implements BluetoothDeviceProperties
{
    private final String name;
    private final String address;

    /**
     * Package-private, so it is built inside this package, as UppBluetoothDevice does; a device
     * renamed later keeps its old name here.
     */
    UppBluetoothDeviceProperties(BluetoothDevice device)
    {
        this.name = device.getName();
        this.address = device.getAddress();
    }

    @Override
    public String getName()
    {
        // For example, name "Radio" and address "A" give "Radio : A"; a null name prints as
        // "null".
        return String.format("%s : %s", this.name, this.address);
    }

    @Override
    public PoiDeviceConnectionType getConnectionType()
    {
        return PoiDeviceConnectionType.BLUETOOTH;
    }

    @Override
    public String getDeviceName()
    {
        return this.name;
    }

    @Override
    public String getDeviceAddress()
    {
        return this.address;
    }

    @Override
    public String getDriverVersion()
    {
        return "1.34.0";
    }
}
