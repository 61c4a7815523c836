package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): KeyUsage, with the constants and members the project calls.
public enum KeyUsage {
    Unknown
}
