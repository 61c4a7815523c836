package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothCommParam;

// Stand-in for the Landi EMV communication API (reader vendor SDK, not served): the link parameters a reader is opened with.
public class CommParameter {
    public enum CommParamType { TYPE_AUDIOJACK, TYPE_BLUETOOTH, TYPE_USB }

    private final BluetoothCommParam bluetoothParam;
    private final CommParamType type;

    public CommParameter(BluetoothCommParam bluetoothParam, CommParamType type) {
        this.bluetoothParam = bluetoothParam;
        this.type = type;
    }

    public BluetoothCommParam getBluetoothParam() {
        return bluetoothParam;
    }

    public CommParamType getType() {
        return type;
    }
}
