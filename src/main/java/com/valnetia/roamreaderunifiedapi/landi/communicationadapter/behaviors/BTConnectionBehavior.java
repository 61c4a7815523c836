/*
 * Opens the device on the channel the code labels Bluetooth: it sets channel 1 on the connection
 * info, then passes that info and the caller's callback unchanged to the adapter's open.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

public class BTConnectionBehavior implements ConnectionBehavior {
    @Override
    public void connect(CommunicationAdapterInterface dev, DeviceConnectionInfo info, ConnectionCallback callback) {
        // bluetooth channel
        info.setCommunicationChannel(1);
        // The caller's info object is changed before open, so open receives channel 1, and the
        // caller's object keeps that value afterwards.
        dev.open(info, callback);
    }
}
