/*
 * Reacts to the cancel-LED-pairing command from MOBY5500DeviceManager.cancelPairing by reporting
 * the cancel once the command is sent, not when a reply arrives.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.util.Log;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

class CancelPairingCallback extends MOBY5500DeviceManager.PairingCommandCallback {

        final MOBY5500DeviceManager deviceManager;

        CancelPairingCallback(MOBY5500DeviceManager deviceManager) {
            // Qualified superclass call binds the inner PairingCommandCallback to this manager, so
            // its inherited logging and error handling use that manager's state.
            deviceManager.super();
            this.deviceManager = deviceManager;
        }

        @Override
        public void onSuccess(Command command, byte[] data) {
            // not relevant -- Pairing is canceled
        }

        @Override
        public void onCommandSent(Command command, String message) {
            super.onCommandSent(command, message);

            if (deviceManager.hasPairingCallback()) {
                deviceManager.notifyPairingCanceled();
            } else {
                Log.wtf(MOBY5500DeviceManager.TAG, "pairing cancelled - callback not initalized");
            }
        }

        /**
         * A no-op replaces the inherited handler, so a failed cancel neither fails the pairing
         * callback nor closes the device.
         */
        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
        }
    }
