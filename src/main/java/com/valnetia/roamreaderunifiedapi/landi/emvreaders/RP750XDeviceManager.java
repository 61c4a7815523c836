/*
 * Provides one shared, lazily created device manager for the RP750x reader. It reports audio jack,
 * Bluetooth, USB and NFC support. Display and keypad handling come from the keypad-and-display
 * base class. Both getInstance overloads share one static field, and the first call fixes the
 * communication manager until release clears it.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * The final device manager class for RP750X device.
 */
public final class RP750XDeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {
	/**
	 * Shared by both getInstance overloads and cleared by release.
	 */
	private static DeviceManager instance;

	private RP750XDeviceManager(BaseCommunicationManager communicationManager) {
		this.communicationManager = communicationManager;
	}

	/**
	 * @return a singleton instance of DeviceManager
	 *         When calling this, LandiCommunicationManager is set by default
	 */
	public static DeviceManager getInstance() {
		if(instance == null) {
			instance = new RP750XDeviceManager(new LandiCommunicationManager());
		}
		return instance;
	}


	@Override
	public DeviceType getType() {
		return DeviceType.RP750x;
	}

	@Override
	public boolean release() {
		instance = null;
		// The singleton is cleared first, so the next getInstance builds a new manager.
		return super.release();
	}

	@Override
	protected boolean supportsRKI() {
		// The audio jack counts as a supported interface here, yet remote key injection is
		// reported false whenever the audio jack is the activated type.
		return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
	}

	/**
	 * @param communicationManager the manager responsible for device communication
	 * @return a singleton instance of DeviceManager
	 */
	public static DeviceManager getInstance(BaseCommunicationManager communicationManager) {
		// An existing instance is returned unchanged, and the given communication manager is
		// ignored.
		if(instance == null) {
			instance = new RP750XDeviceManager(communicationManager);
		}
		return instance;
	}

	@Override
	protected boolean supportsAudioJackInterface() {
		return true;
	}

	@Override
	protected boolean supportsBluetoothInterface() {
		return true;
	}

	@Override
	protected boolean supportsNFC() {
		return true;
	}

	@Override
	protected boolean supportsUSBInterface() {
		return true;
	}
}
