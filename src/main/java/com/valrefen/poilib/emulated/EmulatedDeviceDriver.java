/*
 * Driver for the emulated device that tracks lane state and answers poll and device-info requests;
 * every payment, display, key, configuration, file, EMV and reboot operation throws
 * PoiLibFailureException with NOT_SUPPORTED. openLane and closeLane set the state first and then
 * notify the callbacks object, if one is set, passing the owning device. pollDevice and
 * readDeviceInfo deliver a RequestCompletePoiEvent synchronously on the calling thread to the
 * attached listener, and send nothing when no listener is attached.
 */
package com.valrefen.poilib.emulated;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.CardReadOptions;
import com.valrefen.poilib.ConfigReadRequest;
import com.valrefen.poilib.ConfigWriteRequest;
import com.valrefen.poilib.DisplayRequest;
import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.FileWriteRequest;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.LineDisplayRequest;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.PoiDeviceCallbacks;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiDeviceProgressListener;
import com.valrefen.poilib.PoiDeviceState;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.dcc.DccRatesData;
import com.valrefen.poilib.file.PoiDeviceFilesRequest;
import com.valrefen.poilib.flow.PoiEventListener;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.tip.PromptForTipRequest;

class EmulatedDeviceDriver implements PoiDeviceDriver {

  /**
   * Target of the completion events from pollDevice and readDeviceInfo; while null, those events
   * are not sent anywhere.
   */
  private PoiEventListener listener = null;
  /**
   * Receives lane-open, lane-close and removal notifications; each notification is skipped while
   * this is null.
   */
  private PoiDeviceCallbacks callback = null;
  /**
   * Starts CLOSED and changes only through openLane and closeLane; no other operation reads it.
   */
  private PoiDeviceState state = PoiDeviceState.CLOSED;
  private final EmulatedDevice device;
  /**
   * Set only by setLogger; setLocalFilesDirectory and cancel dereference it without a null check,
   * so setLogger must be called before either of them.
   */
  private Logger logger;

  public EmulatedDeviceDriver(EmulatedDevice device) {
    this.device = device;
  }

  /**
   * Replaces any previous listener; the buffering flag is not read because this driver holds no
   * buffered events.
   */
  @Override public void attachEventListener(PoiEventListener listener, boolean immediatelySendBuffered) {
    this.listener = listener;
  }

  @Override public void setDeviceCallbacks(PoiDeviceCallbacks callback) {
    this.callback = callback;
  }

  @Override public void removeEventListener() {
    this.listener = null;
  }

  @Override public void openLane() {
    // State is set before the callback runs, so a callback that calls getState already sees OPEN.
    this.state = PoiDeviceState.OPEN;
    if (this.callback != null) {
      this.callback.onLaneOpened(this.device);
    }
  }

  @Override public void closeLane() {
    this.state = PoiDeviceState.CLOSED;
    if (this.callback != null) {
      this.callback.onLaneClosed(this.device);
    }
  }

  @Override public PoiDeviceState getState() {
    return this.state;
  }

  /**
   * Only forwards the notification; the lane state keeps its current value.
   */
  @Override public void deviceRemoved() {
    if (this.callback != null) {
      this.callback.deviceRemoved(this.device);
    }
  }

  /**
   * The listener is not stored, so no progress updates are ever reported.
   */
  @Override public void attachProgressListener(PoiDeviceProgressListener listener) { }

  @Override public void pollDevice() {
    if (this.listener != null) {
      // Poll completes with a fixed success message on each call.
      this.listener.onEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE, "Device is available"));
    }
  }

  @Override public void readDeviceInfo() {
    if (this.listener != null) {
      // Device-info completion carries no payload.
      this.listener.onEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE, null));
    }
  }

  @Override public PoiDevice getUnderlyingDevice() {
    return this.device;
  }

  @Override public void setLogger(Logger logger) {
    this.logger = logger;
  }

  @Override public void setLocalFilesDirectory(String localDirectory) {
    logger.d("SetLocalFilesDirectory on emulated device: Nothing to do.");
  }

  @Override public void cancel() {
    logger.e("Not supported: cancel");
  }

  /**
   * Unsupported operations throw synchronously rather than sending an error event, so callers must
   * catch PoiLibFailureException.
   */
  @Override public void cardRead(CardReadOptions options) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: cardRead", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void beginPayment(PaymentOptions options) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: beginPayment", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void continuePayment(ModifiedPaymentData data) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: continuePayment", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void authorize(HostResponseData data) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: authorize", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void promptForTip(PromptForTipRequest request) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: promptForTip", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void promptDcc(DccRatesData rates) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: promptDcc", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public <T> void sendRawMessage(T message) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: sendRawMessage", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void displayForm(DisplayRequest request) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: displayForm", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void loadKeys(HostResponseData hostResponseData) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: loadKeys", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void lineDisplayRequest(LineDisplayRequest request) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: lineDisplayRequest", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void config(ConfigWriteRequest request) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: config", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void readConfig(ConfigReadRequest request) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: readConfig", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void writeFile(FileWriteRequest request) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: writeFile", ErrorCodes.NOT_SUPPORTED);
  }

  @Override
  public void getPoiDeviceFiles(PoiDeviceFilesRequest request) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: getPoiDeviceFiles", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void setEmvConfigs(String topConfigId, String secondaryConfigId) throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: setEmvConfigs", ErrorCodes.NOT_SUPPORTED);
  }

  @Override public void rebootDevice() throws PoiLibFailureException {
    throw new PoiLibFailureException("Not supported: rebootDevice", ErrorCodes.NOT_SUPPORTED);
  }
}
