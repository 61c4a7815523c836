package com.landicorp.liu.comm.api;

// Stand-in for the Landi communication API (reader vendor SDK, not served): Bluetooth link parameters.
public class BluetoothCommParam {
    private final short packetSize;

    public BluetoothCommParam(short packetSize) {
        this.packetSize = packetSize;
    }

    public short getPacketSize() {
        return packetSize;
    }
}
