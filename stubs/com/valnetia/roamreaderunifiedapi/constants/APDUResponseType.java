package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): APDUResponseType, with the constants and members the project calls.
public enum APDUResponseType {
    Clear, RoamEncryption, OnGuardEncryption
}
