package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): ResponseCode, with the constants and members the project calls.
public enum ResponseCode {
    Success, Error, Suspended
}
