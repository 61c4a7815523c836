/*
 * Opens the device on the channel the code labels USB TLV by setting channel 3 on the connection
 * info and passing it to the adapter's open. USBForcedUserModeConnectionBehavior uses it as its
 * final stage.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

public class USBTLVConnectionBehavior implements ConnectionBehavior {
    @Override
    public void connect(CommunicationAdapterInterface dev, DeviceConnectionInfo info, ConnectionCallback callback) {
        // USB TLV channel
        info.setCommunicationChannel(3);
        // Because the channel is set before open, open receives channel 3 even when an earlier
        // stage set the same info to channel 2.
        dev.open(info, callback);
    }
}
