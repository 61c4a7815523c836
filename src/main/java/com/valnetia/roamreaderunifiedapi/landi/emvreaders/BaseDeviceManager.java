/*
 * Finds and opens Landi card readers over audio jack, Bluetooth and USB. The full searchDevices
 * overload works out a search mode and hands this object to the static CommunicationManagerBase
 * search. The library then calls discoverOneDevice for each hit and discoverComplete at the end,
 * and each new device found is added to availableDevices and passed on to the current
 * searchListener. The initialize overloads fill in defaults before the full one, which either
 * registers a headset-plug receiver for audio jack or opens the activated device. The full
 * searchDevices overload is the only place here that creates availableDevices, so a search must
 * start before devices are posted.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.AJConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.BTConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBForcedUserModeConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 * Implements DeviceSearchListener because searchDevices passes this object to the library, which
 * reports results through discoverOneDevice and discoverComplete.
 */
abstract class BaseDeviceManager extends LandiReader implements
        CommunicationManagerBase.DeviceSearchListener {
	private static final String TAG = "a";

	/**
	 * Set by each search and cleared by cancelSearch, discoverComplete and release; while null,
	 * discovered devices are still recorded but nobody is told.
	 */
	private SearchListener searchListener;
	protected List<Device> availableDevices;
	protected DisplayControl mDisplayControl;
	protected KeyPadControl mKeyPadControl;

	/**
	 * A null device, or a connection type not listed below, falls back to the audio jack behavior;
	 * over USB the RP450c gets forced user mode and every other reader gets TLV mode.
	 */
	private ConnectionBehavior createConnectionBehavior(Device device) {

		if (null != device) {
			switch (device.getConnectionType()) {
				case Bluetooth:
					return new BTConnectionBehavior();
				case AudioJack:
					return new AJConnectionBehavior();
				case Usb:
					if (device.getDeviceType() == DeviceType.RP450c)
						return new USBForcedUserModeConnectionBehavior(); // USB forced user mode
					return new USBTLVConnectionBehavior(); // USB TLV mode
				default: {
					break;
				}
			}
		}

		// default
		return new AJConnectionBehavior();
	}

	@Override
	public void cancelSearch() {
		// Cleared before stopping, so callbacks that arrive later still fill availableDevices but
		// no longer reach the old listener.
		searchListener = null;
		CommunicationManagerBase.stopSearchDevices();
	}

	@Override
	public void changeSystemLanguage(LanguageCode languageCode,
			DeviceResponseHandler cb) {
		// Nothing is sent to the reader; the handler always gets NOT_SUPPORTED_BY_READER.
		notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, cb);// notsupport
	}

	@Override
	public void discoverComplete() {
		LogUtils.writeInfo(TAG, "discoveryComplete"); //$NON-NLS-1$
		// The listener is told once and then dropped, so a repeated completion callback does
		// nothing.
		if (searchListener != null) {
			searchListener.onDiscoveryComplete();
			searchListener = null;
		}
	}

	/**
	 * Turns a library DeviceInfo into a Device according to its channel and passes it to
	 * postAvailableDevice, which ignores null and already known devices.
	 */
	@Override
	public void discoverOneDevice(DeviceInfo deviceInfo) {
		Device device = null;

		EnumMap<Parameter, Object> extraInfo = new EnumMap<Parameter, Object>(
				Parameter.class);

		if (supportsAudioJackInterface()
				&& deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
			// Audio jack results always get the fixed name and identifier "AUDIOJACK".
			device = new Device(getType(), CommunicationType.AudioJack,
					"AUDIOJACK", "AUDIOJACK");
		} else if (deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
			// Bluetooth results without an identifier leave device null and are dropped by
			// postAvailableDevice.
			if (deviceInfo.getIdentifier() != null) {
				// The signal strength travels to the listener in the extra info map, keyed by
				// BluetoothDeviceRssi.
				extraInfo.put(Parameter.BluetoothDeviceRssi,
						deviceInfo.getRSSI());

				device = new Device(getType(), CommunicationType.Bluetooth,
						deviceInfo.getName(), deviceInfo.getIdentifier(), extraInfo);
			}
		}else {
			// Any remaining case is treated as USB; UsbManager's device list is keyed by device
			// name, so the reported name selects the UsbDevice, and a name not in the list stores
			// null.
			UsbManager usbManager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
			UsbDevice usbDevice = usbManager.getDeviceList().get(deviceInfo.getName());
			extraInfo.put(Parameter.UsbDeviceInfo, usbDevice);
			device = new Device(getType(), CommunicationType.Usb,
					deviceInfo.getName(), deviceInfo.getIdentifier(),
					extraInfo);
		}

		postAvailableDevice(device);
	}

	@Override
	public void enableFirmwareUpdateMode(DeviceResponseHandler cb) {
		// The helper builds the command bytes; the reply reaches cb through DeviceResponseAdapter,
		// bounded by mTimeout.
		new RuaCommand(Command.EnableFirmwareUpdateMode,
				LandiCommandHelper.getEnableFirmwareUpdateCommand(), mTimeout)
				.execute(communicationManager, new DeviceResponseAdapter(cb));
	}

	@Override
	public List<Device> getAvailableDevices() {
		// Returns the bonded Bluetooth devices right away, not the results of a search; the list
		// is empty when the phone has no Bluetooth adapter.
		List<Device> returnVal = new ArrayList<Device>();
		BluetoothAdapter mAdapter;

		// Get a reference to the system bluetooth adaptor
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		// Check for null (not all devices will have a bluetooth adaptor)
		if (null != mAdapter) {
			// Get the bonded devices, if any
			Set<BluetoothDevice> devices = mAdapter.getBondedDevices();

			for (BluetoothDevice d : devices)
				returnVal.add(new Device(getType(),
						CommunicationType.Bluetooth, d.getName(), d.getAddress()));
		}

		// Return the list to the caller
		return returnVal;
	}

	@Override
	public void getDeviceStatistics(DeviceResponseHandler cb) {
		new RuaCommand(Command.DeviceStatistics,
				LandiCommandHelper.getDeviceStatisticsCommand(), mTimeout)
				.execute(communicationManager, new DeviceResponseAdapter(cb));
	}

	@Override
	public boolean initialize(Context ctx, DeviceStatusHandler cb) {
		// Defaults to no calibration, then on to the overload that adds a connection timeout of
		// 30.
		return this.initialize(ctx, false, cb);
	}

	protected void postAvailableDevice(Device device) {
		// Duplicates are found with List.contains, so Device equality decides them; both library
		// callbacks and the paired-device task post through here.
		if (device != null && !availableDevices.contains(device)) {
			LogUtils.write(TAG, "postAvailableDevice::"+device.toString());
			availableDevices.add(device);
			if (searchListener != null) {
				searchListener.onDeviceDiscovered(device);
			}
		}
	}

	@Override
	public boolean release() {
		LogUtils.write(TAG, "release::"+getActivatedDeviceCommunicationType());
		// The headset receiver is removed only if audio jack is the active type and it was
		// registered; the flag is then reset anyway so the next initialize does not remove it
		// again.
		if(supportsAudioJackInterface() && getActivatedDeviceCommunicationType() == CommunicationType.AudioJack && isRegisteredForHeadsetPlugStateUpdates)
			unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);

		isRegisteredForHeadsetPlugStateUpdates = false;
		searchListener = null;

		return super.release();
	}

	@Override
	public void searchDevices(Context context, Boolean includeBondedDevices,
			Long searchTimeout, SearchListener sl) {
		// Null scan interval and window make the full overload use the search call without scan
		// parameters.
		searchDevices(context, includeBondedDevices, searchTimeout, null, null,
				sl);
	}

	@Override
	public void updateFirmware(String rdfPath, DeviceResponseHandler cb) {
		// Passes 0 as the options value.
		this.updateFirmware(rdfPath, 0, cb);
	}

	@Override
	public boolean initialize(Context ctx, boolean calibrate,
							  DeviceStatusHandler cb) {
		// The 30 ends up in DeviceConnectionInfo.setBluetoothConnectionTimeout.
		return this.initialize(ctx, calibrate,
				30,
				cb);
	}

	@Override
	public void searchDevices(Context context, Boolean includeBondedDevices,
			SearchListener sl) {
		searchDevices(context, includeBondedDevices,
				DeviceManager.DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS, sl);
	}

	@Override
	public void updateFirmware(String rdfPath, Integer options,
			DeviceResponseHandler cb) {
		// Goes straight through communicationManager instead of a RuaCommand; connection events
		// during the update go to landiConnectionCallback.
		communicationManager.updateFirmware(rdfPath, options,
				new DeviceResponseAdapter(cb), landiConnectionCallback);
	}

	@Override
	public boolean initialize(Context ctx, boolean calibrate,
			int connectionTimeout, DeviceStatusHandler cb) {
		// Calibration values are replaced only when calibrate is true; otherwise the earlier
		// calibrationParams are kept and handed to DeviceConnectionInfo below.
		if (calibrate) {
			// Set Calibration Parameters
			calibrationParams = new CalibrationParameters(new CommParameter(
					new BluetoothCommParam((short) 13),
					CommParameter.CommParamType.TYPE_BLUETOOTH));
		}

		// Any earlier receiver is removed using the old context before the field is replaced, so
		// it is not registered twice.
		if (supportsAudioJackInterface() && context != null && isRegisteredForHeadsetPlugStateUpdates)
			unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);

		// The application context is kept because it outlives the caller's context.
		this.context = ctx.getApplicationContext();
		this.currentDeviceStatusHandler = cb;

		LogUtils.write(TAG, "initialize::communicationType::"+getActivatedDeviceCommunicationType());

		mDisplayControl = getDisplayControl();
		mKeyPadControl = getKeypadControl();

		// This result is returned as is; the outcome of openDevice below comes back through
		// landiConnectionCallback.
		boolean stat = super.initialize(ctx, cb);

		// For audio jack nothing is opened here, since headset plug events drive the connection;
		// for other types the activated device is opened only if one is set.
		if (supportsAudioJackInterface() && getActivatedDeviceCommunicationType() == CommunicationType.AudioJack) {
			registerAudioJackListener(context, mHeadsetPlugStateReceiver);
			isRegisteredForHeadsetPlugStateUpdates = true;
		} else {
			Device device = communicationManager.getActivatedDevice();
			if (device != null) {
				DeviceConnectionInfo dci = new DeviceConnectionInfo(device,
						calibrationParams);
				dci.setBluetoothConnectionTimeout(connectionTimeout);
				openDevice(dci, createConnectionBehavior(device),
						landiConnectionCallback);
			}
		}

		return stat;
	}

	@Override
	public void searchDevices(Context context, SearchListener sl) {
		// Bonded devices are included by default.
		searchDevices(context, true, sl);
	}

	@Override
	public void searchDevices(Context context, Boolean includeBondedDevices,
			Long searchTimeout, Short scanInterval, Short scanWindow,
			SearchListener sl) {
		// Asks for every interface the reader supports, in the order audio jack, Bluetooth, USB.
		List<CommunicationType> searchModeList = new ArrayList<CommunicationType>();

		if (supportsAudioJackInterface()) {
			searchModeList.add(CommunicationType.AudioJack);
		}

		if (supportsBluetoothInterface()) {
			searchModeList.add(CommunicationType.Bluetooth);
		}

		if (supportsUSBInterface()) {
			searchModeList.add(CommunicationType.Usb);
		}

		searchDevices(context, includeBondedDevices, searchTimeout,
				scanInterval, scanWindow, searchModeList, sl);
	}

	@Override
	public void searchDevices(Context context, Boolean includeBondedDevices,
			Long searchTimeout, Short scanInterval, Short scanWindow,
			List<CommunicationType> searchMode, SearchListener sl) {
		CommunicationManagerBase.SearchMode CMsearchMode;
		// The caller's context is used only if initialize has not already stored one.
		if (this.context == null)
			this.context = context.getApplicationContext();

		// Results from earlier searches are dropped so duplicate checks start fresh.
		if (availableDevices != null)
			availableDevices.clear();
		else
			availableDevices = new ArrayList<Device>();

		searchListener = sl;
		CMsearchMode = CommunicationManagerBase.SearchMode.AUDIOJACK;

		// Paired devices are read in the background and posted later, and postAvailableDevice
		// removes any that the scan also finds.
		if (includeBondedDevices && supportsBluetoothInterface()
				&& searchMode.contains(CommunicationType.Bluetooth)) {
			// Get the paired devices in a background task
			new BluetoothPairedDevicesTask().executeTask();
		}

		// The mode name joins the supported, requested types in fixed order, whatever order the
		// list has: Bluetooth and USB together give "BLUETOOTH_USB". valueOf throws
		// IllegalArgumentException if SearchMode has no constant of that name.
		StringBuilder sb = new StringBuilder();

		if (searchMode.contains(CommunicationType.AudioJack)
				&& supportsAudioJackInterface()) {
			sb.append("AUDIOJACK");
		}
		if (searchMode.contains(CommunicationType.Bluetooth)
				&& supportsBluetoothInterface()) {
			if (sb.length() > 0)
				sb.append("_");
			sb.append("BLUETOOTH");
		}

		if (searchMode.contains(CommunicationType.Usb)
				&& supportsUSBInterface()) {
			if (sb.length() > 0)
				sb.append("_");
			sb.append("USB");
		}

		// If no requested type is supported, the AUDIOJACK default set above stays.
		if (sb.length() > 0)
			CMsearchMode = CommunicationManagerBase.SearchMode.valueOf(sb
					.toString());

		// The scan-parameter variant is used only when both values are given.
		if (scanInterval != null && scanWindow != null) {
			CommunicationManagerBase.searchDevices(this, CMsearchMode, context,
					searchTimeout, scanInterval, scanWindow);
		} else {
			CommunicationManagerBase.searchDevices(this, CMsearchMode, context,
					searchTimeout);
		}
	}

	/**
	 * Reads bonded devices on a pool thread, skips those with no address, and posts each one from
	 * onPostExecute on the main thread.
	 */
	private class BluetoothPairedDevicesTask extends
			AsyncTask<Void, Void, List<Device>> {
		@Override
		protected List<Device> doInBackground(Void... params) {
			final List<Device> devices = new ArrayList<Device>();
			final BluetoothAdapter defaultAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (null != defaultAdapter) {
				final Set<BluetoothDevice> pairedDevices = defaultAdapter
						.getBondedDevices();
				for (final BluetoothDevice device : pairedDevices) {
					if (device.getAddress() == null) {
						continue;
					}
					devices.add(new Device(getType(),
							CommunicationType.Bluetooth, device.getName(),
							device.getAddress()));
				}
			}

			return devices;
		}

		@Override
		protected void onPostExecute(final List<Device> devices) {
			for (final Device device : devices) {
				postAvailableDevice(device);
			}
		}

		/**
		 * Uses the thread pool executor so this task does not wait behind other tasks on
		 * AsyncTask's default serial executor; the annotation silences lint's API-level warning
		 * for executeOnExecutor.
		 */
		@SuppressLint("NewApi")
		protected void executeTask() {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
