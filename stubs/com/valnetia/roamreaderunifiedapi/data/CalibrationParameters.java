package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.emv.comm.api.CommParameter;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the link parameters found by a calibration.
public class CalibrationParameters {
    private final CommParameter params;

    public CalibrationParameters(CommParameter params) {
        this.params = params;
    }

    public CommParameter getParams() {
        return params;
    }
}
