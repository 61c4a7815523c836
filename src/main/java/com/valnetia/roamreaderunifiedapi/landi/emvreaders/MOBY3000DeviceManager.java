/*
 * Provides one lazily created device manager for the MOBY3000 reader, declaring USB and Bluetooth
 * support and returning not-supported display and keypad controls. Both getInstance overloads
 * share one static instance, so whichever runs first picks the communication manager, and later
 * calls reuse it until release clears it.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public class MOBY3000DeviceManager extends BaseDeviceManager {

    private static DeviceManager instance;

    private MOBY3000DeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public static DeviceManager getInstance()
    {
        // The first call builds the manager with a new LandiCommunicationManager, and later calls
        // return that same object.
        if(instance == null){
            instance = new MOBY3000DeviceManager(new LandiCommunicationManager());
        }

        return instance;
    }

    @Override protected boolean supportsUSBInterface() {
        return true;
    }

    @Override protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override protected boolean supportsNFC() {
        return false;
    }

    @Override protected boolean supportsRKI() {
        return false;
    }

    @Override public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override public DeviceType getType() {
        return DeviceType.MOBY3000;
    }

    @Override public boolean release() {
        // Clearing the instance lets the next getInstance call build a fresh manager, possibly
        // over a different communication manager.
        instance = null;
        return super.release();
    }

    public static DeviceManager getInstance(final BaseCommunicationManager communicationManager)
    {
        // If an instance already exists, the communicationManager passed here is ignored.
        if(instance == null){
            instance = new MOBY3000DeviceManager(communicationManager);
        }

        return instance;
    }
}
