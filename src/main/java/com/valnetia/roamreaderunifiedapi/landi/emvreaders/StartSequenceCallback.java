/*
 * Handles the reply to the start-LED-sequence command from MOBY5500DeviceManager.startLedSequence,
 * deciding whether the user must confirm LED sequences or the device is reported ready.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

class StartSequenceCallback extends MOBY5500DeviceManager.PairingCommandCallback {

        final MOBY5500DeviceManager deviceManager;
        final LedPairingCallback callback;

        StartSequenceCallback(MOBY5500DeviceManager deviceManager, LedPairingCallback callback) {
            // Qualified superclass call binds the inherited PairingCommandCallback to this
            // manager.
            deviceManager.super();
            this.deviceManager = deviceManager;
            this.callback = callback;
        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
            super.onError(command, errorCode, message, data);
        }

        @Override
        public void onSuccess(Command command, byte[] data) {
            // A reply whose hex form equals the string the start command sent posts status true
            // without storing the listener; any other reply stores it first, because
            // showLedSequences reads it on the UI thread.
            if("FFFFFFFF01".equals(ByteUtils.byteArray2HexString(data))){
                deviceManager.postDeviceStatusOnUiThread(deviceManager.currentDeviceStatusHandler, true, null);
            }
            else{
                deviceManager.pairingCallback = callback;
                deviceManager.showLedSequences(data);
            }


        }
    }
