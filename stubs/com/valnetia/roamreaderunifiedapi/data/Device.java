package com.valnetia.roamreaderunifiedapi.data;

import android.hardware.usb.UsbDevice;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;
import java.util.Objects;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): a reader found or chosen: model, link, name and address.
public class Device {
    private final DeviceType deviceType;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;
    private final Map<Parameter, Object> extraInfo;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        this(deviceType, connectionType, name, identifier, null);
    }

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier, Map<Parameter, Object> extraInfo) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
        this.extraInfo = extraInfo;
    }

    /** A USB reader, named and addressed by the system's device name. */
    public static Device newUsbDeviceInstance(DeviceType deviceType, UsbDevice usbDevice) {
        java.util.EnumMap<Parameter, Object> extra = new java.util.EnumMap<>(Parameter.class);
        extra.put(Parameter.UsbDeviceInfo, usbDevice);
        return new Device(deviceType, CommunicationType.Usb, usbDevice.getDeviceName(), usbDevice.getDeviceName(), extra);
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getAddress() {
        return identifier;
    }

    public Map<Parameter, Object> getExtraInfo() {
        return extraInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Device)) {
            return false;
        }
        Device d = (Device) o;
        return deviceType == d.deviceType && connectionType == d.connectionType && Objects.equals(identifier, d.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceType, connectionType, identifier);
    }

    @Override
    public String toString() {
        return deviceType + "/" + connectionType + "/" + name + "/" + identifier;
    }
}
