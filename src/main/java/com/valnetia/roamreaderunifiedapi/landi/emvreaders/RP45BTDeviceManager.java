/*
 * Provides one shared, lazily created device manager for the RP45BT reader. It reports Bluetooth,
 * USB and NFC support but no audio jack, and returns the base class's not-supported controls for
 * the display and keypad. Both getInstance overloads share one static field. Whichever runs first
 * fixes the communication manager, and later calls ignore their argument until release clears the
 * field. Remote key injection is reported for any activated communication type except the audio
 * jack.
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
 * The final device manager class for RP45BT device.
 */
public final class RP45BTDeviceManager extends BaseDeviceManager {
	/**
	 * Shared by both getInstance overloads. It is null before the first call and again after
	 * release.
	 */
	private static DeviceManager instance;

	private RP45BTDeviceManager(BaseCommunicationManager communicationManager) {
		this.communicationManager = communicationManager;
	}

	/**
	 * @return a singleton instance of DeviceManager
	 *         When calling this, LandiCommunicationManager is set by default
	 */
	public static DeviceManager getInstance() {
		if(instance == null) {
			instance = new RP45BTDeviceManager(new LandiCommunicationManager());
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
		return DeviceType.RP45BT;
	}

	@Override
	public boolean release() {
		// The field is cleared before the base release runs, so the next getInstance builds a new
		// object even if the base release returns false.
		instance = null;
		return super.release();
	}

	@Override
	protected boolean supportsRKI() {
		// This is false only when the activated communication type is AudioJack, which this reader
		// reports as unsupported.
		return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
	}

	/**
	 * @param communicationManager the manager responsible for device communication
	 * @return a singleton instance of DeviceManager
	 */
	public static DeviceManager getInstance(BaseCommunicationManager communicationManager) {
		// When an instance already exists, the given communication manager is ignored and the
		// existing manager keeps the one it was built with.
		if(instance == null) {
			instance = new RP45BTDeviceManager(communicationManager);
		}
		return instance;
	}

	@Override
	protected boolean supportsAudioJackInterface() {
		return false;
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
