package com.valnetia.roamreaderunifiedapi.callback;


// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): DeviceStatusHandler, with the members the project calls.
public interface DeviceStatusHandler {
    void onConnected();

    void onDisconnected();

    void onError(String message);
}
