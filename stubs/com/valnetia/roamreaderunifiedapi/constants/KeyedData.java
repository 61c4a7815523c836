package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): KeyedData, with the constants and members the project calls.
public enum KeyedData {
    AllDataKeyedOnly, AllDataSwipeOrKeyed, ExceptCVVChipOrSwipeOrKeyed, ExceptCVVKeyedOnly, ExceptCVVSwipeOrKeyed, OnlyCVV, OnlyCVVFourDigitsAllowed
}
