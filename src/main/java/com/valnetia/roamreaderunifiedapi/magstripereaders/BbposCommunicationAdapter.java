/*
 * Connects the reader library's command and connection interface to a magstripe swiper over the
 * audio jack, driving a `SwiperController` and turning its listener events into `CommandCallback`
 * and `ConnectionCallback` calls. `setContext` must run before `open`, which creates the
 * controller on first use and asks whether the swiper is present; the answer arrives later in
 * `onSwiperHere`. Swipe requests pass through a bounded queue guarded by `commandRunning`, so the
 * swiper is started by one command at a time; the listener's events release the flag and drain the
 * queue. KSN and version requests skip the queue and run through `Runner`. The callback fields and
 * `lastCommand` decide which caller hears each result.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BbposCommunicationAdapter implements CommunicationAdapterInterface {

	private static final String TAG = "BbposCommunicationAdapter";

	private SwiperController swiperController;
	/**
	 * True while a dequeued command owns the swiper. `runNextCommand` sets it; listener events,
	 * `close` and an empty queue clear it.
	 */
	private final AtomicBoolean commandRunning = new AtomicBoolean(false);
	/**
	 * Holds up to 20 pending commands. `add` throws `IllegalStateException` once 20 are waiting.
	 */
	private final ArrayBlockingQueue<Command> commandQueue = new ArrayBlockingQueue<Command>(20);
	/**
	 * Kept until the listener reports a KSN outcome; most paths then null it.
	 */
	private CommandCallback ksnCallback;
	private CommandCallback swipeCallback;
	private ConnectionCallback connectionCallback;
	/**
	 * `onError` and `onGetKsnCompleted` use this to pick which pending callback hears the outcome.
	 * `readVersion` resets it to null.
	 */
	private Command lastCommand;
	private Context context;

	@Override
	public boolean cancelExecute() {
		// Returns true without cancelling anything.
		return true;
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
	public void close(String readerId, ConnectionCallback callback) {
		// The flag and queue are reset before the swiper is stopped, so any later `runNextCommand`
		// finds nothing to run.
		commandRunning.set(false);
		commandQueue.clear();
		if (swiperController != null) {
			if (swiperController.getSwiperControllerState() != SwiperController.SwiperControllerState.STATE_IDLE) {
				swiperController.stopSwiper();
			}
			// Nulling the field makes the next `open` build a fresh controller through
			// `initSwiper`.
			swiperController.deleteSwiper();
			swiperController = null;
		}
	}

	@Override
	public void execute(Command command, String readerId, int timeout, CommandCallback commandCallback) {
		// A null command is ignored and no callback is called.
		if (command == null) {
			return;
		}
		// Recorded before dispatch so listener errors can be routed to the matching callback.
		// Command values without a case below do nothing else.
		lastCommand = command;
		switch (command) {
			case RetrieveKSN:
				// The KSN request bypasses the queue. Its result arrives in `onGetKsnCompleted`,
				// `onError`, `onTimeout` or `onInterrupted`.
				ksnCallback = commandCallback;
				requestKsn();
				break;
			case WaitForMagneticCardSwipe:
				// The per-swipe timeout overrides the -1.0 set in `configureSwiper`, but only when
				// a controller already exists.
				setSwipeTimeout(timeout);
				swipeCallback = commandCallback;
				enqueueCommand(command);
				break;
			case StopWaitingForMagneticCardSwipe:
				// A pending swipe keeps the queue busy, so the stop goes to the swiper directly;
				// the swiper's listener callbacks then free the queue.
				if (swiperController != null && getSwiperState() != SwiperController.SwiperControllerState.STATE_IDLE) {
					swiperController.stopSwiper();
				}
				break;
			case ReadVersion:
				readVersion(commandCallback);
				break;
		}
	}

	@Override
	public CommunicationType getActiveCommunicationType() {
		return CommunicationType.AudioJack;
	}

	@Override
	public boolean isConnected() {
		// Reports false until `open` has created a controller.
		return swiperController == null ? false : swiperController.isDevicePresent();
	}

	@Override
	public void open(DeviceConnectionInfo connectionInfo, ConnectionCallback connectionCallback) {
		// Without a context no controller can be created, so the open fails at once and no
		// callback is stored.
		if (context == null) {
			if (connectionCallback != null) {
				connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
			}
			return;
		}
		// Stored before the presence check so `onSwiperHere` and `onDeviceUnplugged` can report to
		// it.
		this.connectionCallback = connectionCallback;

		if (swiperController == null) {
			initSwiper(context);
		}
		LogUtils.write(TAG, "initReader: Swiper state = " + swiperController.getSwiperControllerState());
		// The presence answer comes back asynchronously in `onSwiperHere`. If the swiper is busy,
		// `open` itself starts no check.
		if (swiperController.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
			swiperController.isSwiperHere();
		}
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void startCalibration(CalibrationListener calibrationListener) {
		// not supported
	}

	@Override
	public void stopCalibration() {
		// not supported
	}

	@Override
	public void triggerRki(String readerId, DeviceConnectionInfo deviceConnectionInfo, CommandCallback commandCallback) {
		// not supported
	}

	@Override
	public void updateFirmware(String readerId, DeviceConnectionInfo deviceConnectionInfo, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
		// not supported
	}

	private void requestKsn() {
		Runner.getInstance().run(new Runnable() {
			@Override
			public void run() {
				if (swiperController != null) {
					swiperController.getSwiperKsn();
				}
			}
		});
	}

	private void runNextCommand() {
		// `getAndSet` checks and claims the flag in one atomic step, so a second caller only logs
		// instead of starting the swiper twice.
		if (!commandRunning.getAndSet(true)) {
			try {
				final Command currentCommand = commandQueue.poll();
				// On an empty queue the flag is released so the next enqueue can run.
				if (currentCommand == null) {
					commandRunning.set(false);
					return;
				}
				LogUtils.write(TAG, "about to execute command: " + currentCommand);
				if (swiperController != null) {
					final SwiperController.SwiperControllerState state = getSwiperState();
					switch (currentCommand) {
						case WaitForMagneticCardSwipe:
							// After `startSwiper` the method returns with the flag still set. A
							// listener event releases it later. If the swiper is not idle, the
							// break drops the command, releases the flag and leaves
							// `swipeCallback` pending.
							if (SwiperController.SwiperControllerState.STATE_IDLE == state) {
								swiperController.startSwiper();
							} else {
								LogUtils.write(TAG, "swiper not idle. not starting swiper");
								break;
							}
							return;
						case StopWaitingForMagneticCardSwipe:
							// Same pattern as the start case: a stop that was sent keeps the flag
							// set until the listener reacts, and a stop on an idle swiper is
							// dropped.
							if (SwiperController.SwiperControllerState.STATE_IDLE != state) {
								swiperController.stopSwiper();

							} else {
								LogUtils.write(TAG, "swiper idle. not stopping swiper");
								break;
							}
							return;
						default:
							LogUtils.write(TAG, "no action for command. clearing command running flag");
					}
				} else {
					LogUtils.write(TAG, "swiperController is not initialized");
					// Without a controller, whichever command was dequeued is reported as
					// `ReaderNotInitialized` through the swipe callback.
					if (swipeCallback != null) {
						swipeCallback.onError(currentCommand, ErrorCode.ReaderNotInitialized, "", null);
					}
					swipeCallback = null;
				}
			} catch (IllegalStateException e) {
				LogUtils.write(TAG, "illegal state exception: " + e.toString());
			}
			commandRunning.set(false);
			// Recurses to run the next queued command. The depth is bounded by the 20-slot queue.
			if (commandQueue.size() > 0) {
				runNextCommand();
			}
		} else {
			LogUtils.write(TAG, "unable to execute next command. command already running");
		}
	}

	private SwiperController.SwiperControllerState getSwiperState() {
		// A missing controller counts as waiting for a device, so every comparison with
		// `STATE_IDLE` treats it as not ready.
		if (swiperController == null) {
			return SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
		}
		return swiperController.getSwiperControllerState();
	}

	private void configureSwiper() {
		swiperController.setDetectDeviceChange(true);
		swiperController.setFskRequired(false);
		// Starts with a -1.0 swipe timeout; `execute` sets a timeout for each swipe.
		swiperController.setSwipeTimeout(-1.0);
		swiperController.setChargeUpTime(.6);
		swiperController.setKsnChargeUpTime(.6);
	}

	private void initSwiper(Context context) {
		SwiperController.SwiperStateChangedListener listener = new SwiperEventListener();
		// Passing the application context keeps the controller from being tied to the lifetime of
		// the caller's context.
		swiperController = SwiperController.createInstance(context.getApplicationContext(), listener);
		configureSwiper();
	}

	private void readVersion(final CommandCallback commandCallback) {
		Runner.getInstance().run(new Runnable() {
			@Override
			public void run() {
				// If there is no controller or a `NullPointerException` is thrown, the version
				// stays empty, yet a success is still reported. The output then reads "Firmware
				// version :  API Version: " followed by the library version.
				String version = "";
				try {
					if (swiperController != null) {
						version = swiperController.getSwiperFirmwareVersion();
					}
				} catch (NullPointerException e) {
					LogUtils.writeError(TAG, e.toString());
				}
				String output = "Firmware version : " + version + " API Version: " + SwiperController.getSwiperAPIVersion();
				if (commandCallback != null) {
					// The bytes use the platform default charset.
					commandCallback.onSuccess(Command.ReadVersion, output.getBytes());
				}
				lastCommand = null;
			}
		});
	}

	private void setSwipeTimeout(int timeout) {
		if (swiperController != null) {
			swiperController.setSwipeTimeout(timeout);
		}
	}

	private void enqueueCommand(Command command) {
		// `add` throws when the queue is full, and it sits outside `runNextCommand`'s try block,
		// so the exception reaches the caller of `execute`.
		commandQueue.add(command);
		runNextCommand();
	}

	/**
	 * Receives the controller's events. Most outcome events clear `commandRunning` and call
	 * `runNextCommand` so queued commands continue.
	 */
	private final class SwiperEventListener implements SwiperController.SwiperStateChangedListener {
		@Override
		public void onCardSwipeDetected() {
			LogUtils.write(TAG, "onCardSwipeDetected");
			swipeCallback.onProgress(Command.WaitForMagneticCardSwipe, ProgressMessage.SwipeDetected, "Swipe detected...");
		}

		@Override
		public void onDecodeCompleted(HashMap<String, String> decodeData) {
			LogUtils.write(TAG, "onDecodeCompleted");
			LogUtils.write(TAG, decodeData.toString());
			if (swipeCallback != null) {
				// Copies the decode map and adds "packedEncryptedTrack". Any of `formatID`,
				// `encTrack` or `partialTrack` that is absent is passed as null to
				// `packEncTrackData`.
				HashMap<String, String> resultMap = new HashMap<>(decodeData);
				resultMap.put("packedEncryptedTrack", SwiperController.packEncTrackData(decodeData.containsKey("formatID") ? (String) decodeData.get("formatID") : null, decodeData.containsKey("encTrack") ? (String) decodeData.get("encTrack") : null, decodeData.containsKey("partialTrack") ? (String) decodeData.get("partialTrack") : null));
				((G4XDeviceManager.BbposCommandCallback) swipeCallback).onSuccess(Command.WaitForMagneticCardSwipe, resultMap);
				swipeCallback = null;
			}
			LogUtils.write(TAG, "decode completed. clearing command running flag");
			commandRunning.set(false);
			runNextCommand();
		}

		@Override
		public void onDecodeError(SwiperController.DecodeResult decodeResult) {
			if (swipeCallback != null) {
				// These defaults are kept when `decodeResult` is null or is a value not listed
				// below.
				ErrorCode errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
				String error = "Unknown decode error";
				if (decodeResult != null) {
					switch (decodeResult) {
						case DECODE_SWIPE_FAIL:
							error = "Swipe fail";
							errorCode = ErrorCode.G4X_DECODE_SWIPE_FAIL;
							break;
						case DECODE_TAP_FAIL:
							error = "Tap fail";
							errorCode = ErrorCode.G4X_DECODE_TAP_FAIL;
							break;
						case DECODE_CRC_ERROR:
							error = "CRC error";
							errorCode = ErrorCode.G4X_DECODE_CRC_ERROR;
							break;
						case DECODE_COMM_ERROR:
							errorCode = ErrorCode.G4X_DECODE_COMM_ERROR;
							error = "Communication error";
							break;
						case DECODE_CARD_NOT_SUPPORTED:
							errorCode = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
							error = "Card not supported";
							break;
					}
				}
				LogUtils.write(TAG, error);
				LogUtils.write(TAG, "Swiper state = " + getSwiperState().name());
				swipeCallback.onError(Command.WaitForMagneticCardSwipe, errorCode, error, null);
				swipeCallback = null;
			}
			LogUtils.write(TAG, "decode error. clearing command running flag");
			commandRunning.set(false);
			runNextCommand();
		}

		@Override
		public void onDevicePlugged() {
			LogUtils.write(TAG, "onDevicePlugged");
			try {
				// When the swiper is idle, a plug-in re-checks presence, and the answer arrives in
				// `onSwiperHere`.
				if (getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
					swiperController.isSwiperHere();
				}
			} catch (IllegalStateException e) {
				LogUtils.write(TAG, "Invalid state");
				// A state error during the check is reported as an open error with an unknown
				// status.
				connectionCallback.onOpenError(DeviceStatus.UNKNOWN);
			}
			LogUtils.write(TAG, "device plugged in. clearing command running flag");
			commandRunning.set(false);
			runNextCommand();
		}

		@Override
		public void onDeviceUnplugged() {
			LogUtils.write(TAG, "onDeviceUnplugged");
			if (connectionCallback != null) {
				connectionCallback.onClose("");
			} else {
				LogUtils.write(TAG, "Connection callback is null.");
			}
			LogUtils.write(TAG, "device disconnected. clearing command running flag and command queue");
			// Unplugging drops all queued commands and releases the flag without calling
			// `runNextCommand`. Pending callbacks stay set.
			commandRunning.set(false);
			commandQueue.clear();
		}

		@Override
		public void onError(String error) {
			LogUtils.write(TAG, "onError:: $message");
			// The error goes to the KSN callback only if KSN was the last command issued, and to
			// the swipe callback only if a swipe was. Otherwise nobody is notified, and the queue
			// still advances.
			if (lastCommand == Command.RetrieveKSN) {
				if (ksnCallback != null) {
					ksnCallback.onError(Command.RetrieveKSN, ErrorCode.ERROR_READING_KSN, error, null);
					ksnCallback = null;
				}
			} else {
				if (lastCommand == Command.WaitForMagneticCardSwipe && swipeCallback != null) {
					swipeCallback.onError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderGeneralError, error, null);
					swipeCallback = null;
				}
			}
			commandRunning.set(false);
			runNextCommand();
		}

		@Override
		public void onGetKsnCompleted(String ksn) {
			LogUtils.write(TAG, "onGetKsnCompleted::" + ksn);
			// The KSN is delivered only while `RetrieveKSN` is still the last command. A null or
			// empty KSN is reported as `ERROR_READING_KSN`. If another command was issued in the
			// meantime, the result is not delivered and the callback is kept.
			if (lastCommand == Command.RetrieveKSN && ksnCallback != null) {
				if (ksn == null || ksn.isEmpty()) {
					ksnCallback.onError(Command.RetrieveKSN, ErrorCode.ERROR_READING_KSN, null, null);
				} else {
					ksnCallback.onSuccess(Command.RetrieveKSN, ksn.getBytes());
				}
				ksnCallback = null;
			}
		}

		@Override
		public void onInterrupted() {
			LogUtils.write(TAG, "onInterrupted");
			final ErrorCode errorCode = ErrorCode.ReaderInterrupted;
			// A pending KSN request takes precedence over a pending swipe. Neither callback is
			// cleared here.
			if (ksnCallback != null) {
				ksnCallback.onError(Command.RetrieveKSN, errorCode, null, null);
			} else if (swipeCallback != null) {
				swipeCallback.onError(Command.WaitForMagneticCardSwipe, errorCode, null, null);
			} else {
				LogUtils.writeInfo(TAG, "onInterrupted::failed to notify handler of error::" + errorCode.toString());
			}
			LogUtils.write(TAG, "interrupted. clearing command running flag");
			commandRunning.set(false);
			runNextCommand();
		}

		@Override
		public void onNoDeviceDetected() {
			LogUtils.write(TAG, "onNoDeviceDetected");
		}

		@Override
		public void onSwiperHere(boolean status) {
			LogUtils.write(TAG, "onSwiperHere::" + status);
			if (connectionCallback == null) {
				LogUtils.write(TAG, "connection callback is null");
				return;
			}
			// On false the callback first hears `onClose(null)` and then `onOpenError`.
			if (status) {
				connectionCallback.onOpenSuccess();
			} else {
				LogUtils.write(TAG, "Swiper is in Invalid state.");
				connectionCallback.onClose(null);
				connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
			}
		}

		@Override
		public void onTimeout() {
			LogUtils.write(TAG, "onTimeout");
			// As in `onInterrupted`, KSN takes precedence over swipe. Here the notified callback
			// is cleared.
			if (ksnCallback != null) {
				ksnCallback.onError(Command.RetrieveKSN, ErrorCode.ReaderTimeout, null, null);
				ksnCallback = null;
			} else if (swipeCallback != null) {
				swipeCallback.onError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderTimeout, null, null);
				swipeCallback = null;
			}
		}

		@Override
		public void onWaitingForCardSwipe() {
			LogUtils.write(TAG, "onWaitingForCardSwipe");
			// Releasing the flag once the swiper is waiting lets queued commands run during a
			// pending swipe, while `swipeCallback` stays set for the decode result.
			swipeCallback.onProgress(Command.WaitForMagneticCardSwipe, ProgressMessage.WaitingforCardSwipe, "Waiting for card swipe...");
			LogUtils.write(TAG, "waiting for swipe. clearing command running flag");
			commandRunning.set(false);
			runNextCommand();
		}

		@Override
		public void onWaitingForDevice() {
			LogUtils.write(TAG, "onWaitingForDevice");
		}
	}

}
