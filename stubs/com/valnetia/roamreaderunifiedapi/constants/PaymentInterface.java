package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): PaymentInterface, with the constants and members the project calls.
public enum PaymentInterface {
    ICC, SAM, RF, MifareRF, ICC_ISO, SAM_ISO
}
