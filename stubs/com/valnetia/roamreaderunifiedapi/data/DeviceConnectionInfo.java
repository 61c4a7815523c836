package com.valnetia.roamreaderunifiedapi.data;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): what a link needs to open a reader.
public class DeviceConnectionInfo {
    private final Device device;
    private final CalibrationParameters calibrationParameters;
    private int communicationChannel;
    private int bluetoothConnectionTimeout;

    public DeviceConnectionInfo(Device device) {
        this(device, null);
    }

    public DeviceConnectionInfo(Device device, CalibrationParameters calibrationParameters) {
        this.device = device;
        this.calibrationParameters = calibrationParameters;
    }

    public Device getDevice() {
        return device;
    }

    public CalibrationParameters getCalibrationParameters() {
        return calibrationParameters;
    }

    /** 0 audio jack, 1 Bluetooth, 2 USB HID, 3 USB TLV, 4 local. */
    public int getCommunicationChannel() {
        return communicationChannel;
    }

    public void setCommunicationChannel(int communicationChannel) {
        this.communicationChannel = communicationChannel;
    }

    public int getBluetoothConnectionTimeout() {
        return bluetoothConnectionTimeout;
    }

    public void setBluetoothConnectionTimeout(int bluetoothConnectionTimeout) {
        this.bluetoothConnectionTimeout = bluetoothConnectionTimeout;
    }
}
