/*
 * Routes the user's answers to the LED sequences shown during MOBY5500 pairing back into the
 * manager, where cancel, confirm and restart each send the matching pairing command.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;

class ConfirmationForwarder implements LedPairingConfirmationCallback {
        final MOBY5500DeviceManager deviceManager;

        ConfirmationForwarder(MOBY5500DeviceManager deviceManager) {
            this.deviceManager = deviceManager;
        }

        @Override
        public void cancel() {
            deviceManager.cancelPairing();
        }

        @Override
        public void confirm() {
            deviceManager.confirmPairing();
        }

        @Override
        public void restartLedPairingSequence() {
            deviceManager.restartLedPairing();
        }
    }
