package com.valnetia.roamreaderunifiedapi.callback;


// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): TurnOnDeviceCallback, with the members the project calls.
public interface TurnOnDeviceCallback {
    void onSuccess();

    void notSupported();
}
