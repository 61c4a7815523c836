package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the reader's configuration commands (the project's
// LandiReader managers implement it).
public interface ConfigurationManager {
    void readVersion(DeviceResponseHandler handler);
}
