/*
 * Detects which reader is plugged in over USB and hands control to a manager for that type.
 * Initialization registers an attach/detach receiver and scans devices already present. Each
 * device with the expected vendor ID goes to handleAttachedDevice, which first tries to match the
 * USB product name. When that fails, it opens a forced user mode connection and sends ReadVersion,
 * whose hardware type decides the reader. A type found in the preferred list becomes the current
 * device manager through updateDeviceManager; otherwise the connection is closed with a reason.
 * Release cancels pending delayed work, drops the receiver, and closes the link only when no
 * device manager took over.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.AutoDetectDeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBForcedUserModeConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiResponseParser;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * USBAutoDetectDeviceManager provides interface for auto-detection of USB devices and 
 * initialization of supported type from {@link #usbSupportedDeviceTypes}.
 * You should use this device manager if you will be working only with USB devices.
 */
public final class USBAutoDetectDeviceManager extends AutoDetectDeviceManager {
	private static final String TAG = USBAutoDetectDeviceManager.class.getSimpleName();

	/**
	 * Supported USB device types.
	 */
	private static final List<DeviceType> usbSupportedDeviceTypes = Arrays.asList(
			DeviceType.RP450c,
			DeviceType.RP45BT,
			DeviceType.RP45USB,
			DeviceType.RP750x,
			DeviceType.MOBY3000,
			DeviceType.MOBY8500,
			DeviceType.MOBY5500,
			DeviceType.MOBY6500);

	/**
	 * A list of keywords for each DeviceType that will be detected from UsbDevice object. 
	 * DeviceType is checked if it contains at least one of the keywords from this list. 
	 * If DeviceType is successfully detected from product name, this will eliminate need for additional commands to determine it.
	 */
	private static Map<DeviceType, String[]> productNameKeywords;

	/**
	 * Set by initialize and used later to unregister the receiver and to initialize the chosen
	 * manager. If release runs before initialize, the null context makes unregisterReceiver throw,
	 * and unregisterUsbReceiver swallows that exception.
	 */
	private Context context;
	/**
	 * Replaced with a new UsbConnectionCallback for every attached device and passed to open and
	 * close. Both release overloads set it to null.
	 */
	private ConnectionCallback connectionCallback;
	/**
	 * One receiver object is used throughout, so the unregister calls always target the instance
	 * that was registered.
	 */
	private UsbAttachmentReceiver usbAttachmentReceiver = new UsbAttachmentReceiver();
	/**
	 * Runs the delayed manager initialization on the main thread. Release removes every pending
	 * message, so that initialization cannot run after release.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The UsbDevice constructor.
	 * @param preferredDeviceTypes The supported device types in the implemented app
	 */
	public USBAutoDetectDeviceManager(List<DeviceType> preferredDeviceTypes) {
		super(preferredDeviceTypes);
		// This communication manager is used only for detection. Each device-specific manager
		// receives its own communication manager from its getInstance.
		communicationManager = new LandiCommunicationManager();
	}

	protected void determineDeviceType(Device device) {
		DeviceConnectionInfo info = new DeviceConnectionInfo(device, null);
		// No device info beyond the device is given. The result comes back through
		// connectionCallback, which handleAttachedDevice must set before calling this method.
		communicationManager.open(info, new USBForcedUserModeConnectionBehavior(), connectionCallback);
	}

	@Override
	public boolean initialize(Context context, DeviceStatusHandler statusHandler) {
		this.context = context;
		// The base result is returned as is. The USB receiver is registered and attached devices
		// are scanned whether or not the base initialization succeeded.
		boolean isInitialized = super.initialize(context, statusHandler);

		registerUsbReceiver(this.context, usbAttachmentReceiver);
		// This runs after registration, so devices already plugged in are handled, and later
		// attaches arrive through the receiver.
		checkAlreadyAttachedDevices(this.context);

		return isInitialized;
	}

	@Override
	public boolean isCommunicationTypeSupportedByPreferredDevices() {
		// Every preferred type must appear in usbSupportedDeviceTypes, so one non-USB type makes
		// this false. An empty preferred list returns true.
		for(DeviceType preferredDeviceType : preferredDeviceTypes) { // check that every preferred device supports USB
			if(!usbSupportedDeviceTypes.contains(preferredDeviceType)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean release() {
		// The callback is cleared and pending work is cancelled before unregistering, so no
		// detection step can report after release. The close call passes no callback, so closing
		// posts no status here.
		connectionCallback = null;
		mainHandler.removeCallbacksAndMessages(null);
		unregisterUsbReceiver(this.context, usbAttachmentReceiver);
		if(shouldCloseConnection()) {
			LogUtils.write(TAG, "Closing device because currentDeviceManager is null");
			communicationManager.close(null, null);
		}
		return super.release();
	}

	private boolean isRoamUsbDevice(UsbDevice usbDevice) {
		// A null device, or any other vendor ID, counts as not supported.
		return usbDevice != null && USB_VENDOR_ID_ROA == usbDevice.getVendorId();
	}

	private void unregisterUsbReceiver(Context context, BroadcastReceiver usbReceiver) {
		try {
			// Android throws IllegalArgumentException for a receiver that is not registered.
			// Catching it lets registerUsbReceiver call this first and lets release run even when
			// nothing was registered.
			context.unregisterReceiver(usbReceiver);
		} catch(Exception e) {
			// ignore
		}
	}

	private void checkAlreadyAttachedDevices(Context context) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		// Detection-started is posted once if any USB device is present, even when none of them
		// has the matching vendor ID.
		if(deviceList.size() > 0) {
			postOnDetectionStarted();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

			while(deviceIterator.hasNext()) {
				UsbDevice usbDevice = deviceIterator.next();
				if(isRoamUsbDevice(usbDevice)) {
					LogUtils.write(TAG, "USB device was already attached");
					handleAttachedDevice(usbDevice);
				} else {
					// Each device from another vendor posts its own failed status. Attach
					// broadcasts for such devices are ignored silently instead.
					postDeviceStatusOnUiThread(statusHandler, false, "Unsupported device attached");
				}
			}
		}
	}

	@Override
	public boolean initialize(Context context, DeviceStatusHandler statusHandler, CalibrationParameters calibrationParameters) {
		// The calibration parameters are ignored.
		return initialize(context, statusHandler);
	}

	@Override
	public boolean initialize(Context context, boolean isCachingAllowed, DeviceStatusHandler statusHandler) {
		// The caching flag is ignored.
		return initialize(context, statusHandler);
	}

	@Override
	public boolean initialize(Context context, boolean isCachingAllowed, int speakerVolumeLevel, DeviceStatusHandler statusHandler) {
		// The caching flag and speaker volume are ignored.
		return initialize(context, statusHandler);
	}

	/**
	 * Registers broadcast receiver for Attach/Detach USB device.
	 * @param context the context that will register the receiver
	 * @param usbReceiver the receiver that will get the broadcast
	 */
	private void registerUsbReceiver(Context context, BroadcastReceiver usbReceiver) {
		LogUtils.write(TAG, "registerUSBAttachmentMonitor");
		if(context != null && usbReceiver != null) {
			// Unregistering first means a repeated initialize does not register the same receiver
			// twice.
			unregisterUsbReceiver(context, usbReceiver);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			context.registerReceiver(usbReceiver, intentFilter);
		}
	}

	@Override
	public boolean initialize(Context context, Boolean isCachingAllowed, DeviceStatusHandler statusHandler, LedPairingCallback callback) {
		// The LED pairing callback is told right away that pairing is not supported, and it must
		// not be null. Initialization then goes on as usual.
		callback.notSupported();
		return initialize(context, isCachingAllowed, statusHandler);
	}

	@Override
	public void release(final ReleaseHandler handler) {
		this.connectionCallback = null;
		mainHandler.removeCallbacksAndMessages(null);
		unregisterUsbReceiver(this.context, usbAttachmentReceiver);
		if(shouldCloseConnection()) {
			LogUtils.write(TAG, "Closing device because currentDeviceManager is null");
			communicationManager.close(null, new ConnectionCallback() {
				@Override
				public void onClose(String errorMessage) {
					LogUtils.write(TAG, "release::onClose");
					// The base release is deferred until the link is closed, so the handler is not
					// called while the detection connection is still open.
					USBAutoDetectDeviceManager.super.release(handler);
				}

				@Override
				public void onOpenError(DeviceStatus connectionStatus) {

				}

				@Override
				public void onOpenSuccess() {

				}
			});
		} else {
			super.release(handler);
		}
	}

	private void handleAttachedDevice(UsbDevice usbDevice) {
		DeviceType detectedDeviceType = DeviceType.UNKNOWN;
		// The Device starts as UNKNOWN, and this same object is later passed to
		// updateDeviceManager with the detected type.
		Device device = Device.newUsbDeviceInstance(detectedDeviceType, usbDevice);
		detectedDeviceType = getDeviceTypeFromProductName(usbDevice);
		// The callback must be in place before determineDeviceType, because open reports through
		// it.
		connectionCallback = new UsbConnectionCallback(device);
		if(detectedDeviceType == DeviceType.UNKNOWN) {
			determineDeviceType(device);
		} else {
			LogUtils.write(TAG, "Detected device type from UsbDevice");
			// Detection ends here for a type matched by product name. On the ReadVersion path it
			// ends in VersionCommandCallback.onSuccess instead.
			isDetectionInProgress = false;
			if(preferredDeviceTypes.contains(detectedDeviceType)) {
				final DeviceType preferredDeviceType = detectedDeviceType;
				// wait 2 seconds before initializing the device manager, without blocking the
				// calling thread, which is the main thread when the attach broadcast calls in
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateDeviceManager(device, preferredDeviceType);
						// The new current manager is initialized with the context and status
						// handler kept by this manager.
						currentDeviceManager.initialize(context, statusHandler);
					}
				}, 2000);
			} else {
				// The reason and connectionCallback are passed to close. If close calls onClose,
				// UsbConnectionCallback posts the reason as a failed status.
				communicationManager.close("Non-preferred device attached", connectionCallback);
				postOnDetectionStopped();
			}
		}
	}

	private boolean shouldCloseConnection() {
		// This is true only when no device manager has been chosen and the detection connection
		// still reports itself as connected.
		return currentDeviceManager == null && communicationManager.isConnected();
	}

	private DeviceType getDeviceTypeFromProductName(UsbDevice usbDevice) {
		DeviceType detectedDeviceType = DeviceType.UNKNOWN;

		// A null device, or a null or empty product name, leaves the result UNKNOWN.
		if(usbDevice != null && !TextUtils.isEmpty(usbDevice.getProductName())) {
			String productName = usbDevice.getProductName().toUpperCase();
			LogUtils.write(TAG, "UsbDevice::productName::" + productName);
			for(Map.Entry<DeviceType, String[]> entry : productNameKeywords.entrySet()) { // iterate all supported DeviceTypes
				String[] keywords = entry.getValue();
				for(String keyword : keywords) {
					// The match is a case-insensitive substring test. For example, a product name
					// of "Mob85 reader" becomes "MOB85 READER", which contains "MOB85", so the
					// result is MOBY8500.
					if(productName.contains(keyword.toUpperCase())) {
						detectedDeviceType = entry.getKey();
						LogUtils.write(TAG, "Detected DeviceType::" + detectedDeviceType);
						// This break leaves only the keyword loop. The remaining types are still
						// checked, and a later match replaces an earlier one.
						break;
					}
				}
			}
		}

		return detectedDeviceType;
	}

	/**
	 * Inner broadcast receiver for USB attach/detach events.
	 */
	private final class UsbAttachmentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			// Null when the extra is missing; isRoamUsbDevice then returns false, so it is ignored.
			UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			switch(action) {
				case UsbManager.ACTION_USB_DEVICE_ATTACHED:
					LogUtils.write(TAG, "USB device is attached");
					// Attach events from other vendors are dropped without any status.
					if(isRoamUsbDevice(usbDevice)) {
						postOnDetectionStarted();
						handleAttachedDevice(usbDevice);
					}
					break;
				case UsbManager.ACTION_USB_DEVICE_DETACHED:
					LogUtils.write(TAG, "USB device is detached");
					if(isRoamUsbDevice(usbDevice)) {
						// A detach only posts detection-stopped. This code does not close the
						// connection or clear the current manager.
						postOnDetectionStopped();
					}
					break;
			}
		}
	};
	
	/**
	 * Inner connection callback class
	 */
	private class UsbConnectionCallback implements ConnectionCallback {
		/**
		 * The Device is kept so that the ReadVersion reply can be linked to the device that was
		 * opened.
		 */
		private Device device;
		
		public UsbConnectionCallback(Device device) {
			this.device = device;
		}
		
		@Override
		public void onClose(String errorMessage) {
			LogUtils.write(TAG, "InternalUSBConnectionCallback::onClose");
			postDeviceStatusOnUiThread(statusHandler, false, errorMessage);
		}

		@Override
		public void onOpenError(DeviceStatus connectionStatus) {
			LogUtils.write(TAG, "InternalUSBConnectionCallback::onOpenError");
			postDeviceStatusOnUiThread(statusHandler, false, connectionStatus.toString());
		}

		@Override
		public void onOpenSuccess() {
			LogUtils.write(TAG, "InternalUSBConnectionCallback::onOpenSuccess");
			LogUtils.write(TAG, "Sending ReadVersion command");
			// The ReadVersion reply goes to VersionCommandCallback, which picks the device type.
			// The timeout value given is 10000.
			communicationManager.execute(Command.ReadVersion, LandiCommandHelper.getReadVersionCommand(), 10000, new VersionCommandCallback(device));
		}
	}
	
	/**
	 * Inner command callback class
	 */
	private class VersionCommandCallback implements CommandCallback {
		
		private Device device;
		
		public VersionCommandCallback(Device device) {
			this.device = device;
		}
		
		@Override
		public void onCommandSent(Command command, String transactionId) {
			LogUtils.write(TAG, "InternalCommandCallback::onCommandSent");
		}

		@Override
		public void onCommandTimeout(Command command, String transactionId) {
			// A timeout is only logged, and no device status is posted.
			LogUtils.write(TAG, "InternalCommandCallback::onCommandTimeout");
		}

		@Override
		public void onError(Command command, ErrorCode errorCode, String errorMessage, byte[] receivedData) {
			LogUtils.write(TAG, "InternalCommandCallback::onError::code" + errorCode + "::message::" + errorMessage);
			postDeviceStatusOnUiThread(statusHandler, false, errorMessage);
		}

		@Override
		public void onProgress(Command command, ProgressMessage progressMessage, String message) {
			LogUtils.write(TAG, "InternalCommandCallback::onProgress::message" + progressMessage);
		}

		@Override
		public void onSuccess(Command command, byte[] receivedData) {
			LogUtils.write(TAG, "InternalCommandCallback::onSuccess");
			// The reply is parsed using this auto-detect manager's own getType().
			Map<Parameter, Object> responseParameterObjectMap = LandiResponseParser.parseReaderVersion(receivedData, getType());
			ReaderVersionInfo readerVersionInfo = (ReaderVersionInfo) responseParameterObjectMap.get(Parameter.ReaderVersionInfo);
			if(readerVersionInfo != null) {
				String hardwareType = readerVersionInfo.getHardwareType();
				DeviceType detectedDeviceType = DeviceType.getDeviceType(hardwareType);
				LogUtils.write(TAG, "Detected DeviceType::" + detectedDeviceType + "::HardwareType::" + hardwareType);
				if(detectedDeviceType != DeviceType.UNKNOWN) {
					if(detectedDeviceType == DeviceType.RP45BT) {
						// A type that maps to RP45BT but reports no Bluetooth MAC address is
						// treated as RP45USB.
						if(TextUtils.isEmpty(readerVersionInfo.getBluetoothMacAddress())) {// It is a RP45USB
							detectedDeviceType = DeviceType.RP45USB;
						}
					}
					// Detection is marked finished for any known type, whether or not it is
					// preferred.
					isDetectionInProgress = false;
					if(preferredDeviceTypes.contains(detectedDeviceType)) {
						updateDeviceManager(device, detectedDeviceType);
						// Unlike the product-name path, the new manager is not initialized here.
						// Only a connected status is posted.
						postDeviceStatusOnUiThread(statusHandler, true, null);
					} else {
						communicationManager.close("Non-preferred device attached", connectionCallback);
					}
				} else {
					communicationManager.close("Unknown device attached", connectionCallback);
				}
			} else {
				// A reply without ReaderVersionInfo closes the link. The reason may be reported
				// through connectionCallback.
				communicationManager.close("Unable to determine type of device attached", connectionCallback);
			}
		}

		@Override
		public void onSuspended(Command command) {
			LogUtils.write(TAG, "InternalCommandCallback::onSuspended");
		}
	}

	/**
	 * A USB device must report this vendor ID to be handled. Devices with any other ID are ignored
	 * on attach or reported as unsupported at startup.
	 */
	private static final int USB_VENDOR_ID_ROA = 9969;

	static {
		// Populate product name keywords used to detect the device type from UsbDevice
		DeviceType rp75xx = DeviceType.RP750x;
		// Only RP750x and MOBY8500 have keywords. Every other type is found through the
		// ReadVersion command.
		DeviceType mobx5xx = DeviceType.MOBY8500;
		productNameKeywords = new HashMap<>();
		productNameKeywords.put(rp75xx, new String[] {"RP75XX"});
		productNameKeywords.put(mobx5xx, new String[] {"MOBX5XX", "MOB85"});
		// The map is made read-only once class initialization has filled it.
		productNameKeywords = Collections.unmodifiableMap(productNameKeywords);
	}
}
