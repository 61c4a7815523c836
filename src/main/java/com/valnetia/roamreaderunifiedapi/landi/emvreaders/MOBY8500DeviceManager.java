/*
 * Provides the MOBY8500 reader as a lazily created singleton with keypad, display and Bluetooth
 * behavior from its base class, and adds a language-change command. The capability flags are fixed
 * except RKI, which follows the activated device's current connection type.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public final class MOBY8500DeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {

	private static DeviceManager instance;

	private MOBY8500DeviceManager(BaseCommunicationManager communicationManager) {
		this.communicationManager = communicationManager;
	}

	public static DeviceManager getInstance() {
		if (instance == null) {
			instance = new MOBY8500DeviceManager(new LandiCommunicationManager());
		}
		return instance;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.MOBY8500;
	}

	@Override
	public boolean release() {
		// Clears the singleton so the next getInstance builds a new manager.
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
		return false;
	}

	@Override
	protected boolean supportsRKI() {
		// True for every connection type except AudioJack, so the answer can change with the
		// device that is activated.
		return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
	}

	/**
	 * The argument is used only when no instance exists; otherwise the existing manager is
	 * returned.
	 */
	public static DeviceManager getInstance(BaseCommunicationManager communicationManager) {
		if (instance == null) {
			instance = new MOBY8500DeviceManager(communicationManager);
		}
		return instance;
	}

	@Override
	public void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler) {

		// The language code's command text goes between a fixed prefix and suffix; a code
		// returning XX yields FF89030101XX00.
		String commandString = String.format("FF89030101%s00", languageCode.getSystemLanguageCommand());

		// Sends with the base mTimeout, and the caller's handler receives replies through a
		// LandiReader.ResponseHandlerAdapter.
		new RuaCommand(Command.ChangeSystemLanguage, commandString, mTimeout)
				.execute(communicationManager, new LandiReader.ResponseHandlerAdapter(deviceResponseHandler));
	}
}
