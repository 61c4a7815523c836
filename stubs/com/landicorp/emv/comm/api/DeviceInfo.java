package com.landicorp.emv.comm.api;

// Stand-in for the Landi EMV communication API (reader vendor SDK, not served): a reader found by a search.
public class DeviceInfo {
    private final CommunicationManagerBase.DeviceCommunicationChannel devChannel;
    private final String name;
    private final String identifier;
    private final int rssi;

    public DeviceInfo(CommunicationManagerBase.DeviceCommunicationChannel devChannel, String name, String identifier, int rssi) {
        this.devChannel = devChannel;
        this.name = name;
        this.identifier = identifier;
        this.rssi = rssi;
    }

    public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel() {
        return devChannel;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getRSSI() {
        return rssi;
    }
}
