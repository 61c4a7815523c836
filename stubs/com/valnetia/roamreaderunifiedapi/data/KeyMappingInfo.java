package com.valnetia.roamreaderunifiedapi.data;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the reader's key mapping reply, kept as sent.
public class KeyMappingInfo {
    private final byte[] data;

    public KeyMappingInfo(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
