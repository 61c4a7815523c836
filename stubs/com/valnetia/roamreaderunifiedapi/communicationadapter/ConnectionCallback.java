package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): ConnectionCallback, with the members the project calls.
public interface ConnectionCallback {
    void onOpenSuccess();

    void onOpenError(DeviceStatus deviceStatus);

    void onClose(String message);
}
