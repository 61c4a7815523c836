package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): CardInsertionStatus, with the constants and members the project calls.
public enum CardInsertionStatus {
    FullyInserted, FullyRemoved, Unknown
}
