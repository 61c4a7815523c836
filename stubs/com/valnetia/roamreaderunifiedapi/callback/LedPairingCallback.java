package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import java.util.List;
// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): LedPairingCallback, with the members the project calls.
public interface LedPairingCallback {
    void success();

    void fail();

    void canceled();

    void notSupported();

    void confirmLedSequence(List<LedSequence> sequenceList, LedPairingConfirmationCallback confirmationCallback);
}
