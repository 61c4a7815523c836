package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): ValueFormat, with the constants and members the project calls.
public enum ValueFormat {
    ALPHABETIC, ALPHANUMERIC, ALPHANUMERIC_SPECIALCHARACTERS, BINARY, NUMERIC
}
