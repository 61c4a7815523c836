package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;
// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): DeviceResponseHandler, with the members the project calls.
public interface DeviceResponseHandler {
    void onResponse(Map<Parameter, Object> responseData);

    void onProgress(ProgressMessage progressMessage, String message);
}
