package com.valnetia.roamreaderunifiedapi.callback;


// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): LedPairingConfirmationCallback, with the members the project calls.
public interface LedPairingConfirmationCallback {
    void confirm();

    void cancel();

    void restartLedPairingSequence();
}
