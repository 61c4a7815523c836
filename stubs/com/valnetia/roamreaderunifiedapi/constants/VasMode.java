package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): VasMode, with the constants and members the project calls.
public enum VasMode {
    PayOnly, VASOnly, DualMode, SignUp, Single
}
