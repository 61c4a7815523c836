/*
 * Exposes the audio-jack swiper as a communication manager. Its constructor creates the adapter,
 * and it forwards `close`, `execute` and `open` to it. `open` is allowed only while the inherited
 * `isInitialized` flag is set, and `release` clears that flag. The API version and device status
 * come from the controller class itself rather than from the adapter.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

public class BbposCommunicationManager extends BaseCommunicationManager {

	BbposCommunicationManager() {
		// Each manager owns its own adapter, whose `setContext` must still be called before `open`
		// can succeed.
		setCommunicationAdapter(new BbposCommunicationAdapter());
	}

	@Override
	public void cancelFirmwareUpdate() {
		// not supported
	}

	@Override
	public void cancelOpen() {
		// not supported
	}

	@Override
	public void close(String readerId, ConnectionCallback connectionCallback) {
		getCommunicationAdapter().close(readerId, connectionCallback);
	}

	@Override
	public void execute(Command command, String readerId, int timeout, CommandCallback commandCallback) {
		getCommunicationAdapter().execute(command, readerId, timeout, commandCallback);
	}

	@Override
	public String getApiVersion() {
		return SwiperController.getSwiperAPIVersion();
	}

	@Override
	public DeviceStatus getDeviceStatus() {
		// Reads the state from the controller returned by `SwiperController.getInstance()`, not
		// from the adapter's field, and maps it with `DeviceStatus.getReaderState`.
		return DeviceStatus.getReaderState(SwiperController.getInstance().getSwiperControllerState());
	}

	@Override
	public void open(DeviceConnectionInfo deviceConnectionInfo, ConnectionBehavior connectionBehavior, ConnectionCallback connectionCallback) {
		// An uninitialized manager reports the error and does not forward to the adapter, so the
		// callback hears only the error.
		if (!isInitialized) {
			// On this path the callback must not be null.
			connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
			return;
		}
		getCommunicationAdapter().open(deviceConnectionInfo, connectionCallback);
	}

	@Override
	public void release() {
		// Only clears the flag so later opens fail. The adapter and its controller are left as
		// they are, so `close` is needed to free the swiper.
		isInitialized = Boolean.FALSE;
	}

	@Override
	public void startCalibration(CalibrationListener listener) {
		// not supported
	}

	@Override
	public void stopCalibration() {
		// not supported
	}

	@Override
	public void triggerRki(String readerId, CommandCallback commandCallback) {
		// not supported
	}

	@Override
	public void updateFirmware(String readerId, Integer timeout, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
		// not supported
	}

	@Override
	public boolean cancelExecute() {
		// Returns true without cancelling anything.
		return true;
	}
}
