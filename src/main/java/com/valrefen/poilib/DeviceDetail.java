/*
 * Immutable holder of a device's identifying strings, rendered as a flat JSON object built by
 * string concatenation.
 */
package com.valrefen.poilib;

public class DeviceDetail
{
    public final String manufacturer;
    public final String modelNumber;
    public final String serialNumber;
    public final String connection;
    public final String kifSerialNumber;

    /**
     * The arguments start with the serial number, then model and manufacturer, which is not the
     * order the fields are declared in.
     */
    public DeviceDetail(String serialNumber, String modelNumber, String manufacturer, String connection, String kifSerialNumber)
    {
        this.serialNumber = serialNumber;
        this.modelNumber = modelNumber;
        this.manufacturer = manufacturer;
        this.connection = connection;
        this.kifSerialNumber = kifSerialNumber;
    }

    @Override
    public String toString()
    {
        return toJson();
    }

    public String toJson()
    {
        // A null field appears as the quoted text "null", and toString returns this same string.
        return "{\"serialNumber\":\"" + serialNumber + "\",\"modelNumber\":\"" + modelNumber + "\",\"manufacturer\":\"" + manufacturer + "\",\"connection\":\"" + connection + "\",\"kifSerialNumber\":\"" + kifSerialNumber + "\"}";
    }
}
