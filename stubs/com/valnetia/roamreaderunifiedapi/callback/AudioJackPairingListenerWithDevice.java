package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the outcome of pairing a Bluetooth reader that is
// plugged into the audio jack.
public interface AudioJackPairingListenerWithDevice {
    void onPairSucceeded(Device device);

    void onPairNotSupported();

    void onPairFailed();

    void onPairConfirmation(String readerPasskey, String mobilePasskey, Device device);
}
