/*
 * Holds the configuration and running state for one connected payment terminal and sends messages
 * to it over a UppChannel. Setup code feeds it raw setting strings and device responses, which it
 * parses into limits, AID lists, language choices and key flags, and passes some capability flags
 * on to the device object. resetTransactionData must run at the start of each transaction: it
 * clears the counters and card state, copies the configured readers into a per-transaction set,
 * and decides whether to cancel the heartbeat timer. Transaction flows then read and update this
 * shared state through the getters, the increment methods and the reader-narrowing methods.
 */
package com.valrefen.upp;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.CardBrand;
import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.FallbackMode;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.PoiDeviceCallbacks;
import com.valrefen.poilib.PoiDeviceProgressListener;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.SemanticVersion;
import com.valrefen.poilib.aidselection.AidSelectionCallback;
import com.valrefen.poilib.chip.Aid;
import com.valrefen.poilib.flow.DeviceContext;
import com.valrefen.poilib.host.HostSupport;
import com.valrefen.poilib.host.HostSupportFactory;
import com.valrefen.poilib.keys.SessionKeyManager;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.poilib.storage.LocalStorageHelper;
import com.valrefen.poilib.util.NumberUtils;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.upp.barcode.UppBarcodeDeviceType;
import com.valrefen.upp.card.UppCardReaders;
import com.valrefen.upp.config.EmvAidConfig;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.mss.MultiSensoryChimeConfig;
import com.valrefen.upp.mss.MultiSensoryHelper;
import com.valrefen.upp.variable.VariableResponseMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Two kinds of fields live here: configuration fields that keep their values across transactions,
 * and per-transaction fields that resetTransactionData sets back to their starting values.
 */
public class UppContext implements DeviceContext {
    private static final List<String> SELF_SERVICE_POI = Arrays.asList("S2000", "S4000", "S5000", "S7000");
    private static final String CANADA_COUNTRY_CODE = "1";
    private static final long TWO_MINUTES = 2 * 60 * 1000; // 2 minutes in ms
    /**
     * Zero means manual entry can be offered before any swipe has failed; see isShowManualEntry.
     */
    private static final int FAILED_SWIPE_ATTEMPTS_BEFORE_MANUAL_ENTRY = 0;
    private final PoiDevice device;
    private final UppChannel channel;
    private AidSelectionCallback aidSelectionCallback;
    // Display configuration values
    private int failedSwipesBeforeManualEntry = FAILED_SWIPE_ATTEMPTS_BEFORE_MANUAL_ENTRY;
    /**
     * Number of chip read failures allowed before fallback. setBadReadLimits can replace it only
     * with a two-part "swipe;chip" setting, and a chip value of 0 is turned back into 3.
     */
    private int failedChipInsertsBeforeFallback = 3;
    /**
     * Matches the two-part form only, such as "2;3". A single number, a sign or any spaces sends
     * the value down the single-value branch of setBadReadLimits.
     */
    private Pattern maxBadReadFilter = Pattern.compile("^\\d+;\\d+$");
    /**
     * Zero disables manual entry (isManualEntryDisabled). setDisplayEnterCardValue keeps the value
     * in the range 0..4.
     */
    private int displayEnterCardValue = 0;
    private List<Aid> debitAids;
    private List<Aid> priorityAids;
    // Transaction specific fields. These will be reset when a new txn is initiated
    private FallbackMode fallbackMode;
    private int failedSwipes;
    private int failedChipInserts;
    private PoiDeviceCallbacks deviceCallbacks;
    private boolean isDebitEnabled;
    private HostResponseData hostResponseData;
    private boolean hasInitiatedHostAuth;
    private boolean hasReceivedDisconnectionEvent;
    // Main Screen Reader configuration. Do we have Swipe, Insert, etc.
    private EnumSet<UppCardReaders> enabledReaders;
    // If the transaction has failed swipes it will not allow Swipe to re-enable. This allows
    // the transaction to have a notion of "exceptions" to the static configuration of POI
    private EnumSet<UppCardReaders> currentTransactionReaders;
    private boolean isPinKeyAvailable;
    private boolean isAmexKeyAvailable;
    private boolean isOnGuardKeyAvailable;
    private List<Aid> contactPinBypassAids;
    private List<Aid> clessPinBypassAids;
    private boolean isCardInserted;
    private boolean supportsLineItems;
    private boolean isLineItemTransaction;
    private int failedPinEntries;
    // For determining whether we are Ingenico Retail Base or UPP
    private ApplicationType appType;
    private int defaultLanguageIndex;
    private UppSupportedLanguage currentTransactionLanguage;
    private int numberOfSupportedLanguages;
    private boolean isQuickChipEnabled;
    private boolean isOfflineAdvertisingEnabled;
    private boolean supportsUtf8Encoding;
    private LineItemHelper lineItemHelper;
    private HealthCheckResponse healthCheckResponse;
    private boolean isSigCapDevice;
    private PoiDeviceProgressListener progressListener;
    // Timer used to track heartbeat messages
    private UppMessageSentTimer timer;
    private boolean shouldCancelHeartbeat = true;
    private boolean useCreditDebitAccountSelection = false;
    private SemanticVersion version;
    private UppBarcodeDeviceType barcodeDeviceType = UppBarcodeDeviceType.NONE;
    // for Interac functionality
    private String hostSupportClass;
    private boolean isInteracEnabled;
    private String countryCode;
    private Map<CardBrand, MultiSensoryChimeConfig> multiSensoryConfigs;
    private SessionKeyManager sessionKeyManager;
    private LocalStorageHelper localStorageHelper;
    private boolean isInteracKeysAvailable;
    private HostSupport hostSupport;
    private String macSessionKey;
    private InteracData interacData;

    /**
     * Only the line-item helper and an empty InteracData are built here. Timer, listener, readers
     * and configuration arrive later through setters.
     */
    public UppContext(UppChannel channel, PoiDevice device) {
        lineItemHelper = new LineItemHelper();
        this.channel = channel;
        this.device = device;
        this.interacData = new InteracData();
    }

    /**
     * Without a timer the start, cancel and shutdown methods only skip their work.
     */
    void attachTimer(UppMessageSentTimer timer) {
        this.timer = timer;
    }

    /**
     * Sends the message's id with its payload flattened into a byte array, and fails the same way
     * as the overload below.
     */
    public void writeMessage(UppMessage message) throws PoiLibFailureException {
        writeMessage(message.getId(), message.getData().toArray());
    }

    /**
     * Turns the channel's false result into a PoiLibFailureException with CHANNEL_BROKEN, so
     * callers cannot carry on as though the write succeeded.
     */
    public void writeMessage(UppMessageId id, byte[] data) throws PoiLibFailureException {
        if (!channel.writeMessage(id, data)) {
            throw new PoiLibFailureException("Could not write to channel!", ErrorCodes.CHANNEL_BROKEN);
        }
    }

    /**
     * Same failure rule as writeMessage, but goes through the channel call that leaves the
     * acknowledgement out of the log.
     */
    public void writeMessageIgnoreAckLogging(UppMessageId id, byte[] data) throws PoiLibFailureException {
        if (!channel.writeMessageIgnoreLoggingAck(id, data)) {
            throw new PoiLibFailureException("Could not write to channel!", ErrorCodes.CHANNEL_BROKEN);
        }
    }

    /**
     * Sends a STATUS request with an empty payload and returns the channel's boolean result rather
     * than throwing, so a polling loop can check whether the link is still up.
     */
    public boolean pollDevice() {
        return channel.writeMessage(UppMessageId.STATUS, UppMessageConstants.EMPTY_PAYLOAD);
    }

    public Logger getLogger() {
        return channel.getLogger();
    }

    @Override
    public boolean requiresHostReversal() {
        // True only when a host response has been stored for this transaction and it asks for a
        // reversal on failure. resetTransactionData clears the stored response, which makes this
        // false.
        return hostResponseData != null && hostResponseData.shouldReverseOnFailure();
    }

    /**
     * Order matters: listeners hear about the removal first, then the heartbeat timer is shut down
     * for good (not just cancelled), then the channel is closed.
     */
    @Override
    public void onDeviceRemoved() {
        if (deviceCallbacks != null) {
            deviceCallbacks.deviceRemoved(device);
        }

        shutdownHeartbeatTimer();
        channel.close();
    }

    public void setDeviceCallbacks(PoiDeviceCallbacks deviceCallbacks) {
        this.deviceCallbacks = deviceCallbacks;
    }

    public boolean isIpOrBluetoothDevice() {
        // Requires device properties to be present; only the BLUETOOTH and IP connection types
        // count.
        PoiDeviceConnectionType connectionType = getDevice().getProperties().getConnectionType();
        return connectionType == PoiDeviceConnectionType.BLUETOOTH
                || connectionType == PoiDeviceConnectionType.IP;
    }

    /**
     * An interrupt ends the sleep early and is only logged, so callers may wait less than the
     * requested time and get no exception.
     */
    public void addDelay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            getLogger().w("Sleep on add delay was broken!");
        }
    }

    /**
     * Runs at the start of each transaction. Terminals without line-item support get their labels
     * reset first, through a write that throws if the channel is broken.
     */
    public void resetTransactionData() throws PoiLibFailureException {
        getLogger().d("Resetting context for new transaction!");
        if (!supportsLineItems) {
            writeMessage(FormsRequestHelper.resetAllLabels(false));
        }

        failedChipInserts = 0;
        failedSwipes = 0;
        failedPinEntries = 0;
        fallbackMode = FallbackMode.NoFallback;
        hostResponseData = null;
        hasInitiatedHostAuth = false;
        interacData = new InteracData();
        isCardInserted = false;
        // A removal flagged since the last reset stops the transaction here. By this point the
        // counters and card state are already cleared, but the language, the readers and the
        // heartbeat have not been touched.
        if (hasReceivedDisconnectionEvent) {
            throw new PoiLibFailureException("Device was removed!", ErrorCodes.CHANNEL_BROKEN);
        } else {
            hasReceivedDisconnectionEvent = false;
        }
        currentTransactionLanguage = UppSupportedLanguage.getLanguageByIndex(defaultLanguageIndex);
        // A clone, so removing readers for this transaction leaves the configured set unchanged
        // for the next one. setEnabledReaders must have been called first, because cloning a null
        // set throws.
        currentTransactionReaders = getEnabledReaders().clone();
        // keepHeartbeatTimerRunning skips the cancel for one reset only. The flag goes back to
        // true, so the following reset cancels again.
        if (shouldCancelHeartbeat) {
            cancelHeartbeatTimer();
        } else {
            shouldCancelHeartbeat = true;
        }
        aidSelectionCallback = null;
    }

    /**
     * Clears local line-item state first, then resets all labels with line-item mode on, then
     * sends a soft reset with the clear-line-item payload. Either write throws if the channel is
     * broken.
     */
    public void resetSupportsLineItemsDeviceData() throws PoiLibFailureException {
        resetLineItemsTransaction();
        writeMessage(FormsRequestHelper.resetAllLabels(true));
        writeMessage(new UppMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CLEAR_LINE_ITEM_PAYLOAD));
    }

    public void resetLineItemsTransaction() {
        // Does nothing on terminals without line-item support, so any line-item flag set on such a
        // terminal stays as it is.
        if (supportsLineItems) {
            lineItemHelper.clearLineItems(true);
            isLineItemTransaction = false;
        }
    }

    public int getFailedChipInserts() {
        return failedChipInserts;
    }

    public void incrementFailedChipInserts() {
        failedChipInserts++;
        getLogger().d("Setting failed chip inserts to: " + failedChipInserts);
    }

    public int getFailedSwipes() {
        return failedSwipes;
    }

    public void incrementFailedSwipes() {
        failedSwipes++;
        getLogger().d("Setting failed swipes to: " + failedSwipes);
    }

    public FallbackMode getFallbackMode() {
        return fallbackMode;
    }

    /**
     * The mode must be non-null because its name is logged.
     */
    public void setFallbackMode(FallbackMode fallbackMode) {
        this.fallbackMode = fallbackMode;
        getLogger().d("Setting fallbackMode to: " + fallbackMode.name());
        // Once we enter a fallback mode we lock ourselves into only reading swipe.
        if (fallbackMode != FallbackMode.NoFallback) {
            // This narrows only the current transaction's readers. The enabled readers stay
            // unchanged, so the next reset brings the other readers back.
            enableSwipeOnly();
        }
    }

    public void setHostResponseData(HostResponseData hostResponseData) {
        this.hostResponseData = hostResponseData;
    }

    public HostResponseData getHostResponseData() {
        return hostResponseData;
    }

    public boolean hasInitiatedHostAuth() {
        return hasInitiatedHostAuth;
    }

    public void setHasInitiatedHostAuth(boolean hasInitiatedHostAuth) {
        this.hasInitiatedHostAuth = hasInitiatedHostAuth;
    }

    /**
     * The flag is only checked by resetTransactionData, which throws once it is set; nothing in
     * the code shown clears it.
     */
    public void setHasReceivedDisconnectionEvent() {
        hasReceivedDisconnectionEvent = true;
    }

    public boolean isDebitEnabled() {
        return isDebitEnabled;
    }

    public void setDebitEnabled(boolean isDebitEnabled) {
        this.isDebitEnabled = isDebitEnabled;
    }

    public PoiDevice getDevice() {
        return device;
    }

    public EnumSet<UppCardReaders> getEnabledReaders() {
        return enabledReaders;
    }

    public void setEnabledReaders(EnumSet<UppCardReaders> enabledReaders) {
        this.enabledReaders = enabledReaders;
    }

    public EnumSet<UppCardReaders> getCurrentTransactionReaders() {
        return currentTransactionReaders;
    }

    /**
     * A no-op before the first resetTransactionData, while the per-transaction set is still null.
     */
    public void removeReaderFromCurrentTransaction(UppCardReaders reader) {
        if (currentTransactionReaders != null) {
            currentTransactionReaders.remove(reader);
        }
    }

    /**
     * Manual entry shows only when it is not disabled and the swipe limit is reached. For example,
     * with a limit of 2 it is hidden after 1 failed swipe and shown after 2; with a limit of 0 it
     * shows immediately.
     */
    public boolean isShowManualEntry() {
        return !isManualEntryDisabled() &&
                (failedSwipesBeforeManualEntry == 0
                        || (failedSwipesBeforeManualEntry > 0 && failedSwipes >= failedSwipesBeforeManualEntry));
    }

    public boolean isManualEntryDisabled() {
        // Compares against the raw setting, so a value of 0 also overrides the swipe limit in
        // isShowManualEntry.
        return 0 == displayEnterCardValue;
    }

    public int getDisplayEnterCardValue() {
        return displayEnterCardValue;
    }

    /**
     * Accepts only a variable response with id 810. Any other id throws IllegalStateException, and
     * the data string is read before the check.
     */
    public void readInjectedKeys(VariableResponseMessage message) {
        String data = message.getDataAsString();
        if (message.getId() != 810) {
            throw new IllegalStateException("Cannot call this for non-KSN key!");
        }

        getLogger().d("Key Injection Info: " + data);
        parseKsnKeys(data);
    }

    /**
     * split takes a regular expression, but both separators used here (";" and ",") have no
     * special meaning in one. Blank tokens are skipped, so "A1;;A2;" gives two AIDs.
     */
    private List<Aid> parseOutAids(String temp, String separator) {
        String[] tokens = temp.split(separator);
        List<Aid> configuredAids = new ArrayList<>();
        for (String aid : tokens) {
            if (!StringUtil.isNullOrWhiteSpace(aid)) {
                configuredAids.add(new Aid(aid));
            }
        }

        return configuredAids;
    }

    /**
     * Parses the newline separated NAME=VALUE list of injected keys:
     * <p>
     * KSN_0 is the PIN key
     * KSN_1 is the AMEX key
     * KSN_4 is the OnGuard key
     * VKBPK / KCV_VKBPK is the VAS key
     * KCV_M&lt;n&gt; are master keys; KCV_M0 is the PIN key, and KCV_M0 together with KCV_M1
     * make the Interac keys available
     */
    private void parseKsnKeys(String data) {
        // A bit is set for each KCV_M<n> line seen in this call only. The availability flags it
        // sets are never cleared, so keys reported earlier stay available.
        int masterKeysMask = 0;
        // Lines without "=" are ignored. Only the part before the first "=" selects the case, and
        // the value itself is read only for logging.
        for (String item : data.split("\n")) {
            if (item.contains("=")) {
                String[] parts = item.split("=", -1);
                switch (parts[0]) {
                    case "KSN_0":
                        isPinKeyAvailable = true;
                        getLogger().d("Pin key is available");
                        break;
                    case "KSN_1":
                        isAmexKeyAvailable = true;
                        getLogger().d("AMEX key is available");
                        break;
                    case "KSN_4":
                        isOnGuardKeyAvailable = true;
                        getLogger().d("OnGuard key is available");
                        break;
                    // Both VAS key names end up in the same branch, which tells the device it can
                    // do VAS reads.
                    case "KCV_VKBPK":
                        // Fall down
                    case "VKBPK":
                        getLogger().d("VAS key is available");
                        ((AbstractUppDevice) getDevice()).updateSupportsVasReads(true);
                        break;
                    default:
                        // Not normally important to act on, but it is good to know what we support
                        // to assist in troubleshooting issues
                        if (item.startsWith("KCV_M")) {
                            if (item.length() > 5) {
                                getLogger().d("Master keys available: " + item);
                                // e.g. if KCV_M2=... then indexValue = 2
                                int indexValue = item.charAt(5) - '0';
                                masterKeysMask |= (1 << indexValue);
                                if (indexValue == 0) {
                                    getLogger().d("PIN key is available");
                                    isPinKeyAvailable = true;
                                }
                                // Worked example: KCV_M0 sets the mask to 1 and marks the PIN key;
                                // a later KCV_M1 makes it 3, which passes the test. Seeing only
                                // KCV_M1 gives 2, which does not.
                                if ((masterKeysMask & 3) == 3) {
                                    // if KCV_M0 and KCV_M1 are set, we are good.
                                    getLogger().d("Interac key is available");
                                    isInteracKeysAvailable = true;
                                }
                                // This break leaves the switch, so known master-key lines are
                                // never logged as unknown.
                                break;
                            }
                        }
                        // Only lines containing "=" reach this point. An item of "X=" splits into
                        // two parts, the second empty, because trailing empty parts are kept.
                        getLogger().d(String.format("Unknown (KSN, KCV keys){%s}:{%s}", parts[0], parts[1]));
                        break;
                }
            }
        }
    }

    public int getFailedSwipesBeforeManualEntry() {
        return failedSwipesBeforeManualEntry;
    }

    public int getFailedChipInsertsBeforeFallback() {
        return failedChipInsertsBeforeFallback;
    }

    public int getNumberOfSupportedLanguages() {
        return numberOfSupportedLanguages;
    }

    public boolean isDebitSwipeEnabled() {
        // Debit by swipe is turned off for Canadian terminals even when debit is enabled and the
        // PIN key is present.
        return isDebitEnabled && isPinKeyAvailable && !isCountryCanada();
    }

    public List<Aid> getDebitAids() {
        return debitAids;
    }

    public List<Aid> getContactPinBypassAids() {
        return contactPinBypassAids;
    }

    public List<Aid> getClessPinBypassAids() {
        return clessPinBypassAids;
    }

    public List<Aid> getPriorityAids() {
        return priorityAids;
    }

    /**
     * Stores the parsed type; isRbaDevice throws until this has run, because appType starts out
     * null.
     */
    public void setApplicationType(String application) {
        appType = ApplicationType.fromString(application);
        getLogger().i(String.format("Ingenico Application DisplayType: %s", appType.name()));
    }

    public boolean isRbaDevice() {
        return appType.equals(ApplicationType.RBA);
    }

    /**
     * True only when the device's extra data holds a UnitDataResponse whose terminal id is one of
     * the four listed models. Missing properties or missing extra data give false.
     */
    public boolean isMsrScrComboReader() {
        if (device != null) {
            if (device.getProperties() != null && device.getProperties().getExtraDeviceData() != null) {
                String terminalId = ((UnitDataResponse) device.getProperties().getExtraDeviceData()).getTerminalId();
                return SELF_SERVICE_POI.contains(terminalId);
            }
        }
        return false;
    }

    public int getFailedPinEntries() {
        return failedPinEntries;
    }

    public void incrementFailedPinEntries() {
        failedPinEntries++;
    }

    /**
     * With counts of 0, 1 or 2 the PIN prompt repeats; at 3 it stops. The count is reset per
     * transaction.
     */
    public boolean shouldRepromptForInvalidPin() {
        // Allow re-prompting until 3 invalid PIN entries have been made
        return failedPinEntries < 3;
    }

    /**
     * Both bypass lists are rebuilt on every call, so a null config list leaves them empty and
     * skips the logging. isQuickChipEnabled must be set first, or no QuickChip AIDs are collected.
     */
    public void setAidConfigs(List<EmvAidConfig> aidConfigs) {
        contactPinBypassAids = new ArrayList<>();
        clessPinBypassAids = new ArrayList<>();
        List<Aid> quickChipAids = new ArrayList<>();
        if (aidConfigs != null) {
            for (EmvAidConfig config : aidConfigs) {
                if (config.isContactPinBypassEnabled()) {
                    contactPinBypassAids.add(config.getAid());
                }
                if (config.isClessPinBypassEnabled()) {
                    clessPinBypassAids.add(config.getAid());
                }
                if (isQuickChipEnabled && config.isQuickChipEnabled()) {
                    quickChipAids.add(config.getAid());
                }
            }
            // The QuickChip list is used only for this logging and is not kept.
            handleConfigLogging(quickChipAids);
        }
    }

    /**
     * Reports which AIDs allow PIN bypass and the QuickChip state: off, on with a list of AIDs, or
     * on with no AIDs configured.
     */
    private void handleConfigLogging(List<Aid> quickChipAids) {
        Logger logger = getLogger();
        if (!contactPinBypassAids.isEmpty()) {
            logger.d("Contact Pin bypass is enabled for: " + StringUtil.join(contactPinBypassAids, '\n'));
        }
        if (!clessPinBypassAids.isEmpty()) {
            logger.d("CLESS Pin bypass is enabled for: " + StringUtil.join(clessPinBypassAids, '\n'));
        }
        if (!isQuickChipEnabled) {
            logger.d("QuickChip is not enabled");
        } else if (!quickChipAids.isEmpty()) {
            logger.d("QuickChip is enabled for: " + StringUtil.join(quickChipAids, '\n'));
        } else {
            logger.d("QuickChip is enabled, but is currently not configured for any AIDs");
        }
    }

    public boolean isCardInserted() {
        return isCardInserted;
    }

    public void setCardInserted(boolean isCardInserted) {
        this.isCardInserted = isCardInserted;
    }

    public PoiDeviceCallbacks getDeviceCallbacks() {
        return deviceCallbacks;
    }

    public boolean supportsLineItems() {
        return supportsLineItems;
    }

    /**
     * This setter and the UTF-8 and signature-capture setters also pass the flag to the device,
     * which therefore must be an AbstractUppDevice or the cast throws ClassCastException.
     */
    public void setSupportsLineItems(boolean supportsLineItems) {
        this.supportsLineItems = supportsLineItems;
        ((AbstractUppDevice) getDevice()).updateSupportsLineItems(this.supportsLineItems);
    }

    public void setSupportsUTF8Encoding(boolean supportsUtf8Encoding) {
        this.supportsUtf8Encoding = supportsUtf8Encoding;
        ((AbstractUppDevice) getDevice()).updateSupportsUTF8Encoding(this.supportsUtf8Encoding);
    }

    public boolean supportsUtf8Encoding() {
        return supportsUtf8Encoding;
    }

    public boolean isLineItemTransaction() {
        return isLineItemTransaction;
    }

    public void setLineItemTransaction(boolean isLineItemTransaction) {
        this.isLineItemTransaction = isLineItemTransaction;
    }

    /**
     * The signature-capture flag is taken from the response and passed to the device before the
     * response is stored.
     */
    public void setHealthCheckData(HealthCheckResponse healthCheckResponse) {
        setSigCapDevice(healthCheckResponse.isSignatureCaptureSupported());
        this.healthCheckResponse = healthCheckResponse;
    }

    public HealthCheckResponse getHealthCheckResponse() {
        return healthCheckResponse;
    }

    public void setSigCapDevice(boolean isSigCapDevice) {
        this.isSigCapDevice = isSigCapDevice;
        ((AbstractUppDevice) getDevice()).updateSupportsSignatureCapture(this.isSigCapDevice);
    }

    public boolean isSigCapDevice() {
        return isSigCapDevice;
    }

    public LineItemHelper getLineItemHelper() {
        return lineItemHelper;
    }

    void setProgressListener(PoiDeviceProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Progress messages are dropped while no listener is attached.
     */
    public void updateProgress(PoiDeviceProgressMessage message) {
        if (progressListener != null) {
            progressListener.onProgressMessage(message);
        }
    }

    /**
     * Stops the next resetTransactionData from cancelling the heartbeat; this works for one reset
     * only.
     */
    public void keepHeartbeatTimerRunning() {
        shouldCancelHeartbeat = false;
    }

    public SemanticVersion getVersion() {
        return version;
    }

    public void setVersion(SemanticVersion version) {
        this.version = version;
    }

    public UppBarcodeDeviceType getBarcodeDeviceType() {
        return barcodeDeviceType;
    }

    public void setBarcodeDeviceType(UppBarcodeDeviceType barcodeDeviceType) {
        this.barcodeDeviceType = barcodeDeviceType;
    }

    public void setTerminalCountry(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setInteracEnabled(boolean interacEnabled) {
        isInteracEnabled = interacEnabled;
        if (isInteracEnabled) {
            getLogger().i("Interac (Canadian debit) enabled");
        }
    }

    public boolean isInteracEnabled() {
        // All three must hold: the setting is on, the country code is "1", and key parsing has
        // seen both master keys 0 and 1.
        return isInteracEnabled && isCountryCanada() && isInteracKeysAvailable;
    }

    public boolean isCountryCanada() {
        return CANADA_COUNTRY_CODE.equals(countryCode);
    }

    public void setHostSupportClass(String clazz) {
        hostSupportClass = clazz;
    }

    /**
     * Examples: "2;3" sets swipes to 2 and chip to 3; "2;0" sets swipes to 2 and chip back to 3;
     * "5" sets swipes to 5 and keeps the earlier chip limit.
     */
    public void setBadReadLimits(String count) {
        // Two behaviors here. The number can either be a manual entry prompting swipe value OR
        // it can be a value in the format of SwipeLimit;EMVLimit
        if (maxBadReadFilter.matcher(count).matches()) {
            // we have two values, so parse them individually
            String[] badReads = count.split(";");
            // the first value is always the swipe failure limit
            failedSwipesBeforeManualEntry = Integer.parseInt(badReads[0]);
            // The pattern allows any number of digits, so a two-part value too large for an int
            // makes parseInt throw NumberFormatException to the caller.
            failedChipInsertsBeforeFallback = Integer.parseInt(badReads[1]);
            if (failedChipInsertsBeforeFallback == 0) {
                final int sensibleDefault = 3;
                getLogger().e(String.format("Invalid value configured for bad EMV read limit: %d. Defaulting to %d",
                        failedChipInsertsBeforeFallback, sensibleDefault));
                failedChipInsertsBeforeFallback = sensibleDefault;
            }
        } else {
            // We only have a swipes value
            failedSwipesBeforeManualEntry = NumberUtils.tryParseInt(count, 0);
            // Only allow values > -1
            if (failedSwipesBeforeManualEntry < 0) {
                // A negative single value, such as "-1" (which the two-part pattern never
                // matches), is replaced by 0, so manual entry is offered right away.
                getLogger().e(String.format("Invalid value configured for bad swipe limit: %d. Defaulting to %d",
                        failedSwipesBeforeManualEntry, FAILED_SWIPE_ATTEMPTS_BEFORE_MANUAL_ENTRY));
                failedSwipesBeforeManualEntry = FAILED_SWIPE_ATTEMPTS_BEFORE_MANUAL_ENTRY;
            }
        }

        getLogger().d("Swipe bad card read limit: " + failedSwipesBeforeManualEntry);
        getLogger().d("EMV bad card read limit: " + failedChipInsertsBeforeFallback);
    }

    public void setDisplayEnterCardValue(String display) {
        final int disabledValue = 0;
        final int maxAllowedValue = 4;
        final int defaultValue = 1;
        // An unparsable value falls back to 0 and disables manual entry. A number outside 0..4,
        // such as 7, becomes 1.
        displayEnterCardValue = NumberUtils.tryParseInt(display, disabledValue);
        if (displayEnterCardValue < disabledValue || displayEnterCardValue > maxAllowedValue) {
            displayEnterCardValue = defaultValue;
        }
    }

    /**
     * Null or blank input keeps the previous list. Input containing ";" is split on ";" with an
     * error logged; any other input is split on ",".
     */
    public void setDebitAids(String debitCsv) {
        getLogger().d("USER_VARIABLE_6: " + debitCsv);
        if (!StringUtil.isNullOrWhiteSpace(debitCsv)) {
            String separator = ";";
            if (debitCsv.contains(";")) {
                getLogger().e("Attempting to parse debit AIDs with ; instead of ,. Configuration is likely wrong!");
            } else {
                separator = ",";
            }
            debitAids = parseOutAids(debitCsv, separator);
        }
    }

    public void setPriorityAids(String priorityAids) {
        getLogger().d("USER_VARIABLE_9: " + priorityAids);
        if (!StringUtil.isNullOrWhiteSpace(priorityAids)) {
            // A colon at index 0 or no colon at all leaves the list unchanged. For "X:A1;A2" the
            // text after the first colon is split into A1 and A2. The assignment below changes
            // only the parameter, which hides the field.
            if (priorityAids.indexOf((':')) > 0) {
                priorityAids = priorityAids.substring(priorityAids.indexOf(':') + 1);
                this.priorityAids = parseOutAids(priorityAids, ";");
            }
        }
    }

    /**
     * setDebitAids and setPriorityAids must have run first. Credit/debit account selection is
     * switched on only when the unit supports AID selection, debit AIDs exist and there are no
     * priority AIDs. Nothing here ever switches it back off.
     */
    public void setExternalAidSelection(boolean unitSupportsAidSelection) {
        final AbstractUppDevice abstractUppDevice = (AbstractUppDevice) device;
        abstractUppDevice.updateSupportsPosAidSelection(unitSupportsAidSelection);

        boolean emptyDebitAids = debitAids == null || debitAids.isEmpty();
        boolean emptyPriorityAids = priorityAids == null || priorityAids.isEmpty();
        if (unitSupportsAidSelection && !emptyDebitAids && emptyPriorityAids) {
            useCreditDebitAccountSelection = true;
            getLogger().i("Setting 'debit' selection label for AIDs: " + debitAids.toString());
        }
    }

    /**
     * An unparsable index becomes 1. The index is turned into a language at the next
     * resetTransactionData.
     */
    public void setDefaultLanguageIndex(String language) {
        try {
            defaultLanguageIndex = Integer.parseInt(language);
        } catch (NumberFormatException e) {
            getLogger().w("Failed to parse default language index!");
            defaultLanguageIndex = 1;
        }
    }

    public void setMultiSensoryChimeConfigs(String value) {
        getLogger().d("USER_VARIABLE_13: " + value);
        multiSensoryConfigs = MultiSensoryHelper.parseConfig(value, getLogger());
    }

    public Map<CardBrand, MultiSensoryChimeConfig> getMultiSensoryConfigs() {
        return multiSensoryConfigs;
    }

    /**
     * An unparsable value becomes 1, so at least one language is always reported after this call.
     */
    public void setNumberOfSupportedLanguages(String numberOfSupportedLanguages) {
        try {
            this.numberOfSupportedLanguages = Integer.parseInt(numberOfSupportedLanguages);
        } catch (NumberFormatException e) {
            getLogger().w("Failed to parse number of supported languages!");
            this.numberOfSupportedLanguages = 1; //default to one language
        }
    }

    public UppSupportedLanguage getCurrentTransactionLanguage() {
        if (currentTransactionLanguage == null) {
            // Default to English until a language has been set
            return UppSupportedLanguage.ENGLISH;
        }
        return currentTransactionLanguage;
    }

    public void setCurrentTransactionLanguage(UppSupportedLanguage currentTransactionLanguage) {
        this.currentTransactionLanguage = currentTransactionLanguage;
    }

    private enum ApplicationType {
        RBA, UPP, UNKNOWN;

        static ApplicationType fromString(String application) {
            if (application == null) {
                return UNKNOWN;
            }
            // The match ignores case, so "retail base" gives RBA. Any other text, and null, gives
            // UNKNOWN.
            switch (application.toUpperCase()) {
                case "UNIFIED PAYMENT PLATFORM":
                    return UPP;
                case "RETAIL BASE":
                    return RBA;
                default:
                    return UNKNOWN;
            }
        }
    }

    public boolean isQuickChipEnabled() {
        return isQuickChipEnabled;
    }

    public void setQuickChipEnabled(boolean quickChipEnabled) {
        isQuickChipEnabled = quickChipEnabled;
    }

    public void setOfflineAdvertisingEnabled(boolean offlineAdvertisingEnabled) {
        this.isOfflineAdvertisingEnabled = offlineAdvertisingEnabled;
    }

    public boolean isOfflineAdvertisingEnabled() {
        return isOfflineAdvertisingEnabled;
    }

    /**
     * setLocalStorageHelper must run first, and setHostSupportClass should. The host support and
     * the session key manager are each built only once, so calling this again reuses them.
     */
    public void setUpInterac() throws PoiLibFailureException {
        getLogger().i("Setting up Interac");
        if (localStorageHelper == null) {
            throw new PoiLibFailureException("LocalStorageHelper is required for Interac!");
        }
        if (hostSupport == null) {
            getLogger().i("Setting up HostSupportClass: " + hostSupportClass);
            // A blank class name only logs a warning; the factory is still asked for an instance,
            // and a null result throws below.
            if (StringUtil.isNullOrEmpty(hostSupportClass)) {
                getLogger().w("Interac is enabled, but no HostSupport is configured");
            }
            hostSupport = HostSupportFactory.getHostSupportInstance(hostSupportClass, getDevice().getProperties(), localStorageHelper, getLogger());
            if (hostSupport == null) {
                throw new PoiLibFailureException("Invalid host support class: " + hostSupportClass);
            }
        }
        if (sessionKeyManager == null) {
            // Depends on the host support built above and on the device's second serial number.
            sessionKeyManager = new SessionKeyManager(localStorageHelper, hostSupport, getDevice().getProperties().getSerialNumber2(), getLogger());
        }

    }

    @Override
    public InteracData getInteracData() {
        return interacData;
    }

    public void setLocalStorageHelper(LocalStorageHelper storage) {
        localStorageHelper = storage;
    }

    public SessionKeyManager getSessionKeyManager() {
        return sessionKeyManager;
    }

    public HostSupport getHostSupport() {
        return hostSupport;
    }

    /**
     * The key is stored in upper case; a null key throws NullPointerException.
     */
    public void setMacSessionKey(String macSessionKey) {
        this.macSessionKey = macSessionKey.toUpperCase();
    }

    public String getMacSessionKey() {
        return macSessionKey;
    }

    /**
     * True only after setUpInterac has built both objects, the host support has a MAC calculator,
     * and the card is DEBIT. paymentData and its card data must be non-null.
     */
    public boolean isInteracAuthorize(PaymentData paymentData) {
        return hostSupport != null
                && hostSupport.getMacCalculator() != null
                && sessionKeyManager != null
                && paymentData.getCardData().cardType() == PoiCardType.DEBIT;
    }

    /**
     * Removes every reader except MSR from the current transaction only. A reader already removed
     * is not added back, and nothing changes before the first reset.
     */
    public void enableSwipeOnly() {
        for (UppCardReaders reader : UppCardReaders.values()) {
            if (reader != UppCardReaders.MSR) {
                removeReaderFromCurrentTransaction(reader);
            }
        }
    }

    /**
     * Same as enableSwipeOnly but keeps only CLESS, which also drops MSR for the rest of the
     * transaction.
     */
    public void enableRFIDOnly() {
        for (UppCardReaders reader : UppCardReaders.values()) {
            if (reader != UppCardReaders.CLESS) {
                removeReaderFromCurrentTransaction(reader);
            }
        }
    }

    public void setAidSelectionCallback(AidSelectionCallback aidSelectionCallback) {
        this.aidSelectionCallback = aidSelectionCallback;
    }

    public AidSelectionCallback getAidSelectionCallback() {
        return aidSelectionCallback;
    }

    public boolean useCreditDebitAccountSelection() {
        return useCreditDebitAccountSelection;
    }

    public void startHeartbeatTimer() {
        startHeartbeatTimer(false);
    }

    /**
     * With ignoreErrors the timer runs with a fixed 120000 ms (2 × 60 × 1000) period; otherwise it
     * uses the timer's own default. Does nothing if no timer is attached.
     */
    public void startHeartbeatTimer(boolean ignoreErrors) {
        if (null != timer) {
            getLogger().d("Starting Heartbeat Timer");
            if (ignoreErrors) {
                timer.start(TWO_MINUTES);
            } else {
                timer.start();
            }
        }
    }

    /**
     * Used between transactions; onDeviceRemoved uses the shutdown below, which ends the timer for
     * good.
     */
    private void cancelHeartbeatTimer() {
        if (null != timer) {
            getLogger().d("Canceling Heartbeat Timer");
            timer.cancel();
        }
    }

    private void shutdownHeartbeatTimer() {
        if (null != timer) {
            getLogger().d("Shutdown Heartbeat Timer");
            timer.shutdown();
        }
    }
}
