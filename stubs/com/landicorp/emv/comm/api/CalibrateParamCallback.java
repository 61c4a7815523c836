package com.landicorp.emv.comm.api;

// Stand-in for the Landi EMV communication API (reader vendor SDK, not served): the result of an audio jack calibration.
public interface CalibrateParamCallback {
    void onComplete(int resultCode, CommParameter commParameter);

    void onInformation(String information);

    void onProgress(double progress);
}
