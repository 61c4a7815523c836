/*
 * Provides one shared, lazily created device manager for the RP45USB reader. It reports USB and
 * NFC support but neither Bluetooth nor the audio jack, and returns the base class's not-supported
 * controls for the display and keypad. Both getInstance overloads share one static field. The
 * first call fixes the communication manager, and later calls ignore their argument until release
 * clears the field. Remote key injection is reported unless the activated communication type is
 * the audio jack.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * The final device manager class for RP45USB device.
 */
public final class RP45USBDeviceManager extends BaseDeviceManager {
	/**
	 * Shared by both getInstance overloads. It is null before the first call and again after
	 * release.
	 */
	private static DeviceManager instance;

	private RP45USBDeviceManager(BaseCommunicationManager communicationManager) {
		this.communicationManager = communicationManager;
	}

	/**
	 * @return a singleton instance of DeviceManager
	 *         When calling this, LandiCommunicationManager is set by default
	 */
	public static DeviceManager getInstance() {
		if(instance == null) {
			instance = new RP45USBDeviceManager(new LandiCommunicationManager());
		}
		return instance;
	}

	@Override
	public DisplayControl getDisplayControl() {
		return super.getNotSupportedDisplayControl();
	}

	@Override
	public KeyPadControl getKeypadControl() {
		return super.getNotSupportedKeyPadControl();
	}

	@Override
	public DeviceType getType() {
		return DeviceType.RP45USB;
	}

	@Override
	public boolean release() {
		instance = null;
		// The singleton is cleared before the base release, so a later getInstance creates a fresh
		// manager whatever the base release returns.
		return super.release();
	}

	@Override
	protected boolean supportsRKI() {
		// This returns true for every activated type except AudioJack.
		return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
	}

	/**
	 * @param communicationManager the manager responsible for device communication
	 * @return a singleton instance of DeviceManager
	 */
	public static DeviceManager getInstance(BaseCommunicationManager communicationManager) {
		// If an instance already exists, the argument is ignored and the first communication
		// manager stays in use.
		if(instance == null) {
			instance = new RP45USBDeviceManager(communicationManager);
		}
		return instance;
	}

	@Override
	protected boolean supportsAudioJackInterface() {
		return false;
	}

	@Override
	protected boolean supportsBluetoothInterface() {
		return false;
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
