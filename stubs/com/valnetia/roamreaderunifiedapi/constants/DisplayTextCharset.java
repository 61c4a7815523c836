package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): DisplayTextCharset, with the constants and members the project calls.
public enum DisplayTextCharset {
    EMVL1, EMVL2, EMVL9
}
