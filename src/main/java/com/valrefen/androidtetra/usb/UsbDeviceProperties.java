/*
 * Reports the identity of an Android UsbDevice for the UPP layer. The identity getters read the
 * wrapped device on each call; the connection type is fixed to USB and the driver version is a
 * fixed string.
 */
package com.valrefen.androidtetra.usb;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;

import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.poilib.usb.UsbPoiDeviceProperties;
import com.valrefen.upp.AbstractUppDeviceProperties;

@SuppressWarnings("unused")
public class UsbDeviceProperties extends AbstractUppDeviceProperties implements UsbPoiDeviceProperties
{
    private final UsbDevice device;
    private final String versionName = "A1.35.0/1.34.0";

    private String updatedSerial;
    private String updatedManufacturer;
    private String updatedProduct;

    public UsbDeviceProperties(UsbDevice device)
    {
        this.device = device;
    }

    @TargetApi(19)
    public void updateProperties(String serial, String manufacturer, String product)
    {
        this.updatedSerial = serial;
        this.updatedManufacturer = manufacturer;
        this.updatedProduct = product;
    }

    @Override
    public String getName()
    {
        // This is the system's device path name, not the product name.
        return this.device.getDeviceName();
    }

    @Override
    public PoiDeviceConnectionType getConnectionType()
    {
        return PoiDeviceConnectionType.USB;
    }

    @Override
    public String getVid()
    {
        // The id is written in decimal, so a vendor id of 0x1234 gives "4660".
        return String.valueOf(this.device.getVendorId());
    }

    @Override
    public String getPid()
    {
        return String.valueOf(this.device.getProductId());
    }

    @Override
    public String getRev()
    {
        // Returns the serial number the device reports, which can be null when it has none.
        return this.device.getSerialNumber();
    }

    @Override
    public String getManufacturer()
    {
        return this.device.getManufacturerName();
    }

    @Override
    public String getProduct()
    {
        return this.device.getProductName();
    }

    @Override
    public String getDriverVersion()
    {
        return this.versionName;
    }
}
