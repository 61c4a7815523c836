package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): ConnectionBehavior, with the members the project calls.
public interface ConnectionBehavior {
    void connect(CommunicationAdapterInterface adapter, DeviceConnectionInfo info, ConnectionCallback callback);
}
