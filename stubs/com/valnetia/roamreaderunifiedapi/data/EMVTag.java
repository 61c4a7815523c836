package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): one tag of a DOL list.
public class EMVTag {
    private final Parameter param;

    public EMVTag(Parameter param) {
        this.param = param;
    }

    public Parameter getParam() {
        return param;
    }
}
