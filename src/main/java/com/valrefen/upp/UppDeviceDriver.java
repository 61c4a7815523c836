/*
 * Adapts the POI device driver API onto a UPP device by turning each POS request into a
 * PosRequestMessage queued on a DeviceStateMachine that runs on its own thread. Messages read from
 * the UppChannel come back through messageReceived; barcode events are diverted to the barcode
 * manager and everything else is queued as a device message. The driver, the state machine and the
 * barcode manager share one UppContext, which carries the channel, device, callbacks, progress
 * listener and local storage helper. Events produced by the state machine pass through a
 * BufferedEventListener, so a POS listener can be attached or removed at any time.
 */
package com.valrefen.upp;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.CardReadOptions;
import com.valrefen.poilib.ConfigReadRequest;
import com.valrefen.poilib.ConfigWriteRequest;
import com.valrefen.poilib.DisplayRequest;
import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.FileWriteRequest;
import com.valrefen.poilib.FormButtonType;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.LineDisplayRequest;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.PoiDeviceCallbacks;
import com.valrefen.poilib.PoiDeviceDisplayCallbacks;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiDeviceInternalDisplayData;
import com.valrefen.poilib.PoiDeviceProgressListener;
import com.valrefen.poilib.PoiDeviceState;
import com.valrefen.poilib.PoiLabel;
import com.valrefen.poilib.PoiLabelCollection;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.SigCapRequest;
import com.valrefen.poilib.aidselection.AidSelectionCallback;
import com.valrefen.poilib.aidselection.AidSelectionDriver;
import com.valrefen.poilib.barcode.BarcodeEventCallback;
import com.valrefen.poilib.barcode.BarcodeScannerDriver;
import com.valrefen.poilib.dcc.DccRatesData;
import com.valrefen.poilib.file.PoiDeviceFilesRequest;
import com.valrefen.poilib.flow.BufferedEventListener;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.DeviceStateMachine;
import com.valrefen.poilib.flow.PoiEventListener;
import com.valrefen.poilib.sigcap.SigCapDriver;
import com.valrefen.poilib.storage.LocalStorage;
import com.valrefen.poilib.storage.LocalStorageHelper;
import com.valrefen.poilib.storage.SimpleLocalStorage;
import com.valrefen.poilib.tip.PromptForTipRequest;
import com.valrefen.upp.flow.OfflineDeviceState;
import com.valrefen.upp.flow.OnlineDeviceState;
import com.valrefen.upp.ip.UppIpDevice;
import com.valrefen.upp.ip.UppIpDeviceProperties;

public final class UppDeviceDriver implements PoiDeviceDriver, UppMessageReceivedCallbacks, PoiDeviceDisplayCallbacks, BarcodeScannerDriver, AidSelectionDriver, SigCapDriver {
    /**
     * The channel this driver registers itself on for received messages; setLogger also hands it
     * the logger.
     */
    private final UppChannel channel;

    /**
     * Shared state for the whole flow; setters on this driver write into it so that the state
     * machine's states can read them.
     */
    private final UppContext context;

    /**
     * Inspects every received message first so barcode events bypass the state machine.
     */
    private final UppBarcodeManager barcodeManager;

    /**
     * Sits between the state machine and the POS listener; attachEventListener and
     * removeEventListener swap the listener without touching the state machine.
     */
    private final BufferedEventListener bufferedListener;
    /**
     * Owns all device flow; every public request method below only enqueues onto it and returns at
     * once.
     */
    private final DeviceStateMachine<UppMessage> stateMachine;
    /**
     * Null until setLocalFilesDirectory is called, and replaced on each call to it.
     */
    private LocalStorageHelper localStorageHelper;

    public UppDeviceDriver(
        UppChannel channel,
        PoiDevice device) {
        if (channel == null) {
            throw new IllegalArgumentException("Channel cannot be null!");
        }
        if (device == null) {
            throw new IllegalArgumentException("Device cannot be null!");
        }

        this.channel = channel;

        this.context = new UppContext(channel, device);

        // The heartbeat timer is set up only for IP devices, using the delay from their
        // properties; the cast assumes an UppIpDevice always reports UppIpDeviceProperties.
        if (device instanceof UppIpDevice) {
            UppIpDeviceProperties opts = (UppIpDeviceProperties) device.getProperties();
            UppMessageSentTimer.setupHeartbeatTimer(this, context, opts.getHeartbeatDelayMillis());
        }

        this.barcodeManager = new UppBarcodeManager(context);
        this.bufferedListener = new BufferedEventListener();
        // The state machine is built with the buffered listener, not a POS listener, so events
        // raised before a listener is attached pass through the buffer.
        this.stateMachine = new DeviceStateMachine<>(context, bufferedListener);

        // Initialize stateMachine
        // NOTE: Must be done after initializing the stateMachine variable!
        this.stateMachine.setState(new OfflineDeviceState(context));

        // Register for messages received from the channel
        channel.setMessageReceivedCallbacks(this);

        // Run in a thread!
        new Thread(this.stateMachine::run).start();
    }

    /**
     * Both the LocalStorage and the trailing string are ignored; storage is set up only through
     * setLocalFilesDirectory.
     */
    @Deprecated
    public UppDeviceDriver(LocalStorage ignore,
                           UppChannel channel,
                           PoiDevice device,
                           String ignore1) {
        this(channel, device);
    }

    @Override
    public void cancel() {
        // Cancel is queued like every other request, so it is handled by the state machine thread
        // rather than acting directly on the channel.
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.CANCEL));
    }

    @Override
    public void attachEventListener(PoiEventListener listener, boolean deviceStillActive) {
        bufferedListener.setEventListener(listener, deviceStillActive);
    }

    @Override
    public void attachProgressListener(PoiDeviceProgressListener listener) {
        context.setProgressListener(listener);
    }

    @Override
    public void removeEventListener() {
        bufferedListener.removeEventListener();
    }

    @Override
    public void openLane() {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.OPEN_LANE));
    }

    @Override
    public void closeLane() {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.CLOSE_LANE));
    }

    @Override
    public void rebootDevice() {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.REBOOT));
    }

    @Override
    public void pollDevice() {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.POLL_DEVICE));
    }

    @Override
    public PoiDeviceState getState() {
        // Offline maps to CLOSED and online to OPEN; any other state, such as one reached while a
        // request is in progress, is reported as BUSY.
        DeviceState<UppMessage> state = stateMachine.getState();
        if (state instanceof OfflineDeviceState) {
            return PoiDeviceState.CLOSED;
        }
        if (state instanceof OnlineDeviceState) {
            return PoiDeviceState.OPEN;
        }
        return PoiDeviceState.BUSY;
    }

    @Override
    public void setDeviceCallbacks(PoiDeviceCallbacks callbacks) {
        context.setDeviceCallbacks(callbacks);
    }

    @Override
    public void deviceRemoved() {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.DEVICE_REMOVED));
    }

    @Override
    public void cardRead(CardReadOptions options) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.CARD_READ, options));
    }

    @Override
    public void beginPayment(PaymentOptions options) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.PAYMENT, options));
    }

    @Override
    public void continuePayment(ModifiedPaymentData modifiedPayment) {
        stateMachine.addPosMessage(
            new PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, modifiedPayment));
    }

    @Override
    public void authorize(HostResponseData authorizationResponse) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.AUTHORIZATION, authorizationResponse));
    }

    @Override
    public void config(ConfigWriteRequest configRequest) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.CONFIG, configRequest));
    }

    @Override
    public void readConfig(ConfigReadRequest configRequest) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.READ_CONFIG, configRequest));
    }

    @Override
    public void writeFile(FileWriteRequest fileRequest) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.FILE_WRITE, fileRequest));
    }

    @Override
    public void promptForTip(PromptForTipRequest tipRequest) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.PROMPT_TIP, tipRequest));
    }

    @Override
    public void promptDcc(DccRatesData dccRatesData) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.PROMPT_DCC, dccRatesData));
    }

    @Override
    public <T> void sendRawMessage(T message) throws PoiLibFailureException {
        UppMessage uppMessage;
        // Casting null succeeds, so a null message is queued as is; any non-UppMessage object
        // fails the cast and is rethrown as PoiLibFailureException with the cause attached.
        try {
            uppMessage = (UppMessage) message;
        }
        catch (ClassCastException e) {
            throw new PoiLibFailureException("Must send UppMessage to Upp device!", e);
        }
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.SEND_MESSAGE, uppMessage));
    }

    @Override
    public void displayForm(DisplayRequest values) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.SHOW_DISPLAY, values));
    }

    @Override
    public PoiDevice getUnderlyingDevice() {
        return context.getDevice();
    }

    @Override
    public void setLogger(Logger logger) {
        channel.setLogger(logger);
        stateMachine.setLogger(logger);

        // The helper exists only after setLocalFilesDirectory, so a helper created later is not
        // given this logger here.
        if (localStorageHelper != null) {
            localStorageHelper.setLogger(logger);
        }
    }

    @Override
    public void loadKeys(HostResponseData hostResponse) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.KEY_EXCHANGE, hostResponse));
    }

    @Override
    public void readDeviceInfo() {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.DEVICE_INFO));
    }

    @Override
    public void lineDisplayRequest(LineDisplayRequest lineDisplayRequest) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.LINE_ITEM, lineDisplayRequest));
    }

    @Override
    public void setLocalFilesDirectory(String localFilesDir) {
        // Each call builds a new helper over the given directory and hands the same instance to
        // the context, so the driver and the state machine always share one helper.
        this.localStorageHelper = new LocalStorageHelper(
            new SimpleLocalStorage(localFilesDir));
        context.setLocalStorageHelper(localStorageHelper);
    }

    @Override
    public void setEmvConfigs(String unusedConfig, String unusedConfigJson) throws PoiLibFailureException {
        // Always throws, whatever the arguments, with the NOT_SUPPORTED error code.
        throw new PoiLibFailureException("EMV Config is not supported for UPP/RBA", ErrorCodes.NOT_SUPPORTED);
    }

    @Override
    public void getPoiDeviceFiles(PoiDeviceFilesRequest poiDeviceFilesRequest) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.DEVICE_FILES_INFO, poiDeviceFilesRequest));
    }

    /**
     * Called by the channel, which was registered in the constructor, for each message it
     * receives.
     */
    @Override
    public void messageReceived(UppMessage message) {
        // A message the barcode manager consumes never reaches the state machine; only unconsumed
        // messages are queued as device messages.
        if (!barcodeManager.consumesBarcodeEvent(message)) {
            stateMachine.addDeviceMessage(message);
        }
    }

    @Override
    public void deviceCommError(String msg, Exception e) {
        // The error is logged through the context's logger, and the failure is then treated
        // exactly like deviceRemoved by queuing DEVICE_REMOVED.
        context.getLogger().e(msg, e);

        // Will add a message to the running queue as well
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.DEVICE_REMOVED));
    }

    @Override
    public DisplayRequest<FormButtonType> generateDisplayRequest(PoiDeviceInternalDisplayData poiDeviceInternalDisplayData) {
        PoiDeviceInternalDisplayData.DisplayType type = poiDeviceInternalDisplayData.getDisplayType();

        // Checked before the switch, because switching on a null enum would throw a
        // NullPointerException instead of this clearer message.
        if (type == null) {
            throw new IllegalArgumentException(
                "Cannot have a null type for PoiDeviceInternalDisplayData!");
        }

        switch (type) {
            // The idle screen is a form with no prompt and an empty label collection.
            case IDLE:
                return new DisplayRequest<>("AD1.K3Z", null, PoiLabelCollection.EMPTY);
            case MESSAGE:
                // The MESSAGE value from the display data fills the PROMPTLINE1 label of the
                // message form.
                final PoiLabelCollection labels = PoiLabelCollection.fromValues(
                    new PoiLabel("PROMPTLINE1", poiDeviceInternalDisplayData.get("MESSAGE")));
                return new DisplayRequest<>("MSGTHICK.K3Z", null, labels);
            // Any other display type, even one valid elsewhere, is rejected here.
            default: {
                throw new IllegalArgumentException(
                    "Unsupported display type passed: " + type.name());
            }
        }
    }

    @Override
    public void registerBarcodeCallback(BarcodeEventCallback callback) {
        // The callback is stored on the barcode manager, which is the component that filters
        // barcode events in messageReceived.
        barcodeManager.setCallback(callback);
    }

    @Override
    public void registerAidSelectionCallback(AidSelectionCallback callback) {
        // Stored on the shared context, where the state machine's states can reach it during AID
        // selection.
        context.setAidSelectionCallback(callback);
    }

    @Override
    public void sigCap(SigCapRequest signatureCapture) {
        stateMachine.addPosMessage(new PosRequestMessage(PosRequestMessageType.SIG_CAP, signatureCapture));
    }
}
