package com.landicorp.emv.comm.api;

// Stand-in for the Landi EMV communication API (reader vendor SDK, not served): the Bluetooth link.
public class BluetoothManager extends CommunicationManagerBase {
    private long openingBreakTimeout;

    BluetoothManager() {
        super(DeviceCommunicationChannel.BLUETOOTH);
    }

    public void setOpeningBreakTimeout(long timeoutMs) {
        this.openingBreakTimeout = timeoutMs;
    }

    public long getOpeningBreakTimeout() {
        return openingBreakTimeout;
    }
}
