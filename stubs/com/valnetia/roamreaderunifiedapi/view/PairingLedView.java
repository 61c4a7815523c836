package com.valnetia.roamreaderunifiedapi.view;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): PairingLedView, with the members the project calls.
public class PairingLedView {
}
