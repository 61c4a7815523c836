package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): FirmwareChecksumType, with the constants and members the project calls.
public enum FirmwareChecksumType {
    StaticSoftware
}
