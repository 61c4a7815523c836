package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;
// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): SearchListener, with the members the project calls.
public interface SearchListener {
    void onDeviceDiscovered(Device device);

    void onDiscoveryComplete();
}
