package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): CalibrationListener, with the members the project calls.
public interface CalibrationListener {
    void onComplete(CalibrationResult result, CalibrationParameters parameters);

    void onInformation(String information);

    void onProgress(double progress);
}
