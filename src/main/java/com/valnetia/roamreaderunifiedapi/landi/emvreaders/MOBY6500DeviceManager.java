/*
 * Provides the MOBY6500 reader as a lazily created singleton over a LandiCommunicationManager,
 * with keypad, display and Bluetooth behavior inherited from
 * BaseBluetoothDeviceManagerWithKeypadAndDisplay; this class only fixes the device type and
 * capability flags.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public final class MOBY6500DeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {

    private static DeviceManager instance;

    private MOBY6500DeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY6500DeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY6500;
    }

    @Override
    public boolean release() {
        // Clearing the singleton lets the next getInstance build a new manager.
        instance = null;
        return super.release();
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        // Audio jack is the only connection interface reported as unsupported.
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return true;
    }

    /**
     * The argument is used only when no instance exists; otherwise the existing manager is
     * returned unchanged.
     */
    public static DeviceManager getInstance(BaseCommunicationManager communicationManager) {
        if (instance == null) {
            instance = new MOBY6500DeviceManager(communicationManager);
        }
        return instance;
    }
}
