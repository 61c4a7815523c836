/*
 * Drives the loading, checking and storing of device session keys as a callback-driven state
 * machine. Each step records a Status and then fires one SessionKeyCallbacks request; the caller
 * answers through continueLoadKeys, which switches on that status to pick the next step. Three
 * flows share this loop: verifying keys read back from local storage, loading keys from a host key
 * exchange, and checking a transaction response MAC. The transaction flow can also load changed
 * keys, or reload the previous ones after a mismatch. hostResponseData, interacData, md and
 * currentKeyData carry data between the asynchronous steps of a flow.
 */
package com.valrefen.poilib.keys;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.host.HostSupport;
import com.valrefen.poilib.host.HostSupportAction;
import com.valrefen.poilib.storage.LocalStorageHelper;
import com.valrefen.poilib.util.StringUtil;

public final class SessionKeyManager {

    private final String deviceId;
    private final LocalStorageHelper localStorageHelper;
    private final HostSupport hostSupport;
    private final Logger logger;

    private SessionKeyCallbacks callbacks;
    /**
     * Starts true, so the first deviceInitialized tries the stored keys. Only finishKeyLoad sets
     * it false. clearKeys, a REQUEST_KEYS action in afterAuth and a failed key restore set it back
     * to true.
     */
    private boolean keysNeeded = true;
    /**
     * Names the callback result that continueLoadKeys expects next; INACTIVE means no flow is
     * waiting.
     */
    private Status status;

    private HostResponseData hostResponseData;
    private KeyLoadSource keyLoadSource;
    private InteracData interacData;
    /**
     * Holds the MAC block and key string built before a persist, so persistAndComplete can store
     * md.keyString once the calculateMac result arrives.
     */
    private PersistedKeyMacData md;

    /**
     * Keys from the last completed load. resetData does not clear it, so it outlives individual
     * flows. It stays null until finishKeyLoad first runs, and later key changes are merged into
     * this same object in place.
     */
    private KeyData currentKeyData;

    public SessionKeyManager(LocalStorageHelper localStorageHelper, HostSupport hostSupport, String deviceId,
                             Logger logger) {
        this.localStorageHelper = localStorageHelper;
        this.hostSupport = hostSupport;
        this.deviceId = deviceId;
        this.logger = logger;
        this.status = Status.INACTIVE;
    }

    public Status getStatusForTesting() {
        return status;
    }

    public void setSessionKeyEventCallbacks(SessionKeyCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Called after initialize completes, to continue the initialization process by requesting keys
     * if they are needed
     */
    public void deviceInitialized() throws PoiLibFailureException {
        // When keys are not needed, this returns without firing any callback.
        if (keysNeeded) {
            loadPersistedSessionKeys();
        }
    }

    /**
     * Returns true if keys need to be exchanged
     */
    public boolean areKeysNeeded() {
        return keysNeeded;
    }

    /**
     * Loads keys from host response
     */
    public void loadKeys(HostResponseData hostResponseData) throws PoiLibFailureException {
        // Clears leftover state first, so an md or interacData from an earlier flow cannot leak
        // into this exchange.
        resetData();
        loadKeysInternal(hostResponseData, KeyLoadSource.KEY_EXCHANGE);
    }

    public void clearKeys() {
        // Only raises the flag; the device keys and currentKeyData are left as they are. The next
        // deviceInitialized reads keys from storage rather than asking the host.
        this.keysNeeded = true;
    }

    /**
     * Continues the load keys process once callbacks have completed necessary
     * communication with the device.  Where a calculateMac call was made, the
     * dataString parameter is expected to be its result.
     */
    public void continueLoadKeys(String dataString) throws PoiLibFailureException {
        logger.i("SessionKeyManager: " + status);

        // Each case continues the flow that set the status. dataString is read only in the
        // MAC-verify and persist states; the key-load states treat the call as an acknowledgement.
        switch (status) {
            // Loading keys from a host key exchange (via normal auth process)
            case WAITING_FOR_MAC_KEY_LOAD:
                verifyMacBlock();
                break;
            case WAITING_FOR_MAC_VERIFY:
                // This check is required because startsWith("") is always true, so an empty result
                // would otherwise pass verification.
                if (StringUtil.isNullOrEmpty(dataString)) {
                    status = Status.INACTIVE;
                    logger.e("Expected a MAC!");
                    callbacks.requestKeys();
                    break;
                }

                // Case-insensitive prefix match: a stored MAC "A1B2C3D4" and a device result
                // "a1b2" count as equal, so the device may return a shortened MAC.
                if (hostResponseData.getKeyData().getMac().toUpperCase().startsWith(dataString.toUpperCase())) {
                    loadPinKey();
                } else {
                    status = Status.INACTIVE;
                    logger.e("MAC Verification failed! "
                            + hostResponseData.getKeyData().getMac().toUpperCase()
                            + " "
                            + dataString.toUpperCase());
                    callbacks.requestKeys();
                }
                break;
            case WAITING_FOR_PIN_KEY_LOAD:
                loadFieldKey();
                break;
            case WAITING_FOR_FIELD_KEY_LOAD:
                finishKeyLoad();
                break;
            // Persist key data (non transaction response)
            case WAITING_FOR_MAC_CALC_FOR_PERSIST:
                persistAndComplete(dataString, false);
                break;
            // Persist key data (transaction response)
            case WAITING_FOR_MAC_CALC_FOR_PERSIST_TRANS_RESPONSE:
                persistAndComplete(dataString, true);
                break;
            // Verify Transaction Response
            case WAITING_FOR_MAC_KEY_LOAD_TRANS_RESPONSE:
                // After the new MAC key, the next key the response carries is loaded in the fixed
                // order PIN then field. Verification runs once no keys are left.
                if (hostResponseData.getKeyData().getPinKey() != null) {
                    handlePinKeyLoadTransResponse();
                } else if (hostResponseData.getKeyData().getFieldKey() != null) {
                    handleFieldKeyLoadTransResponse();
                } else {
                    verifyTransactionResponseMacBlock();
                }

                break;
            case WAITING_FOR_PIN_KEY_LOAD_TRANS_RESPONSE:
                if (hostResponseData.getKeyData().getFieldKey() != null) {
                    handleFieldKeyLoadTransResponse();
                } else {
                    verifyTransactionResponseMacBlock();
                }

                break;
            case WAITING_FOR_FIELD_KEY_LOAD_TRANS_RESPONSE:
                verifyTransactionResponseMacBlock();
                break;
            case WAITING_FOR_TRANS_RESPONSE_MAC_VERIFY:
                if (StringUtil.isNullOrEmpty(dataString)) {
                    logger.e("Expected a MAC!");
                    transactionResponseMacVerifyFail();
                    break;
                }
                if (hostResponseData.getKeyData().getMac().toUpperCase().startsWith(dataString.toUpperCase())) {
                    transactionResponseMacVerifySuccess();
                } else {
                    transactionResponseMacVerifyFail();
                }

                break;
            // Restore chain after a response MAC mismatch: each acknowledgement moves on to the
            // next previous key, and the chain ends in afterAuth(false).
            case WAITING_FOR_MAC_CURRENT_KEY_LOAD:
                loadCurrentPinKey();
                break;
            case WAITING_FOR_PIN_CURRENT_KEY_LOAD:
                loadCurrentFieldKey();
                break;
            case WAITING_FOR_FIELD_CURRENT_KEY_LOAD:
                afterAuth(false);
                break;
            // Late or repeated continueLoadKeys calls with no flow waiting are ignored.
            case INACTIVE:
                break;
            default:
                // Every current Status value has a case, so this runs only if a value is added
                // without one.
                throw new PoiLibFailureException("Unexpected status: " + status.name());
        }
    }

    /**
     * A key exchange is reported to hostSupport, and its keys are then MACed and persisted before
     * completion. Keys read from storage are already persisted, so they complete at once.
     */
    private void finishKeyLoad() throws PoiLibFailureException {
        keysNeeded = false;
        // Shares the response's KeyData object rather than a copy of its values, so later merges
        // change this object.
        currentKeyData = hostResponseData.getKeyData();

        if (keyLoadSource == KeyLoadSource.KEY_EXCHANGE) {
            hostSupport.afterKeyLoad(interacData, hostResponseData, true);
            // Calculate mac of key data so we can persist it
            md = getPersistedKeyMacBlock(hostResponseData.getKeyData());
            status = Status.WAITING_FOR_MAC_CALC_FOR_PERSIST;
            callbacks.calculateMac(md.macBlock);

        } else {
            if (keyLoadSource == KeyLoadSource.LOCAL_STORAGE) {
                logger.i("P.session keys loaded and verified.");
            }
            status = Status.INACTIVE;
            callbacks.keyExchangeComplete();
        }
    }

    /**
     * currentKeyData and keysNeeded are deliberately kept across flows.
     */
    private void resetData() {
        status = Status.INACTIVE;
        hostResponseData = null;
        keyLoadSource = null;
        interacData = null;
        md = null;
    }

    private void loadFieldKey() throws PoiLibFailureException {
        status = Status.WAITING_FOR_FIELD_KEY_LOAD;
        callbacks.loadWorkingKey(SessionKeyType.FIELD_KEY, hostResponseData.getKeyData().getFieldKey());
    }

    private void loadPinKey() throws PoiLibFailureException {
        status = Status.WAITING_FOR_PIN_KEY_LOAD;
        callbacks.loadWorkingKey(SessionKeyType.PIN_KEY, hostResponseData.getKeyData().getPinKey());
    }

    private void verifyMacBlock() throws PoiLibFailureException {
        // For an exchange, the block comes from interacData (host control data plus keys). For
        // stored keys it is rebuilt from the key data with the same PersistedKeyMacData used when
        // persisting. The MAC saved beside the keys can therefore be compared with a fresh
        // calculation.
        byte[] macBlock = keyLoadSource == KeyLoadSource.KEY_EXCHANGE
                ? getKeyLoadResponseMacBlock(interacData)
                : getPersistedKeyMacBlock(hostResponseData.getKeyData()).macBlock;
        status = Status.WAITING_FOR_MAC_VERIFY;
        callbacks.calculateMac(macBlock);
    }

    private void loadPersistedSessionKeys() throws PoiLibFailureException {
        // The stored value is read back as four comma-separated items: MAC, MAC key, PIN key and
        // field key.
        String sessionKeyData = localStorageHelper.getLaneConfigSetting(deviceId, "sessionKeys");

        if (sessionKeyData == null) {
            status = Status.INACTIVE;
            logger.i("No P.session keys");
            callbacks.requestKeys();
            return;
        }

        // split drops trailing empty items, so "M,K1,K2," yields 3 items and the data is rejected
        // below.
        String[] sessionKeyDataItems = sessionKeyData.split(",");

        // Any other count, for example a value with an extra comma, is treated as bad data, and
        // new keys are requested from the host.
        if (sessionKeyDataItems.length != 4) {
            status = Status.INACTIVE;
            logger.i("P.session key data is invalid");
            callbacks.requestKeys();
            return;
        }

        logger.i("Got P.session key data, verifying MAC...");

        KeyData keyData = new KeyData();
        keyData.setMac(sessionKeyDataItems[0]);
        keyData.setMacKey(sessionKeyDataItems[1]);
        keyData.setPinKey(sessionKeyDataItems[2]);
        keyData.setFieldKey(sessionKeyDataItems[3]);

        HostResponseData persistedResponseData = new HostResponseData();
        persistedResponseData.setKeyData(keyData);

        // Re-enters the same path as a key exchange. The LOCAL_STORAGE source makes verifyMacBlock
        // use the persisted block and makes finishKeyLoad skip re-persisting.
        loadKeysInternal(persistedResponseData, KeyLoadSource.LOCAL_STORAGE);
    }

    private void loadKeysInternal(HostResponseData hostResponseData, KeyLoadSource source) throws PoiLibFailureException {
        this.hostResponseData = hostResponseData;
        this.keyLoadSource = source;

        // A fresh InteracData carries only the host control data and the three keys, not the MAC,
        // for building the key-load MAC block.
        interacData = new InteracData();
        interacData.hostControlData = this.hostResponseData.getHostControlData();

        KeyData keyData = new KeyData();
        keyData.setMacKey(this.hostResponseData.getKeyData().getMacKey());
        keyData.setPinKey(this.hostResponseData.getKeyData().getPinKey());
        keyData.setFieldKey(this.hostResponseData.getKeyData().getFieldKey());
        interacData.keyData = keyData;

        // The status is set before the callback fires, so even a result delivered from within the
        // callback dispatches to verifyMacBlock.
        status = Status.WAITING_FOR_MAC_KEY_LOAD;
        callbacks.loadWorkingKey(SessionKeyType.MAC_KEY, this.hostResponseData.getKeyData().getMacKey());
    }

    /**
     * Shared end of both persist paths; md must already hold the block whose MAC arrived as
     * macDataString.
     */
    private void persistAndComplete(String macDataString, boolean isAfterTransactionResponse) throws PoiLibFailureException {
        if (StringUtil.isNullOrEmpty(macDataString)) {
            status = Status.INACTIVE;
            callbacks.keyExchangeFailed("Expected a MAC!");
            return;
        }

        // Persist calculated MAC and keys
        localStorageHelper.storeLaneConfigSetting(deviceId,
                "sessionKeys",
                String.format("%s,%s", macDataString, md.keyString)
        );

        // The transaction path still ends through afterAuth, so verifyComplete fires. A plain
        // exchange ends with keyExchangeComplete instead.
        if (isAfterTransactionResponse) {
            afterAuth(true);
        } else {
            status = Status.INACTIVE;
            callbacks.keyExchangeComplete();
        }
    }

    /**
     * Verifies the MAC block present in the incoming host response data
     */
    public void verifyTransactionResponseMac(HostResponseData hostResponseData, InteracData interacData) throws PoiLibFailureException {
        resetData();
        this.hostResponseData = hostResponseData;

        // If no MAC is present in the transaction response, no additional processing is required.
        if (hostResponseData.getKeyData().getMac() == null) {
            callbacks.verifyComplete(true);
            return;
        }

        // The caller's InteracData is filled in place. Its keyData becomes the response keys,
        // which the transaction MAC block is built from.
        this.interacData = interacData;
        this.interacData.keyData = this.hostResponseData.getKeyData();
        this.interacData.hostControlDataResponse = this.hostResponseData.getHostControlData();
        this.interacData.approvalCode = this.hostResponseData.getApprovalCode();
        this.interacData.approvedAmount = this.hostResponseData.getApprovedAmount();
        this.interacData.keysChanged = false;
        this.interacData.authorizationStatus = this.hostResponseData.getStatus();


        // When keys changed, the first key present is loaded in the order MAC, PIN, field, and
        // continueLoadKeys chains the rest. If no key is present, control falls through to
        // verification with keysChanged still true.
        if (hostSupport.areKeysChanged(this.hostResponseData)) {
            this.interacData.keysChanged = true;
            if (this.hostResponseData.getKeyData().getMacKey() != null) {
                handleMacKeyLoadTransResponse();
                return;
            } else if (this.hostResponseData.getKeyData().getPinKey() != null) {
                handlePinKeyLoadTransResponse();
                return;
            } else if (this.hostResponseData.getKeyData().getFieldKey() != null) {
                handleFieldKeyLoadTransResponse();
                return;
            }
        } else {
            this.interacData.newKeysPending = false;
        }

        verifyTransactionResponseMacBlock();
    }

    private void handleMacKeyLoadTransResponse() throws PoiLibFailureException {
        status = Status.WAITING_FOR_MAC_KEY_LOAD_TRANS_RESPONSE;
        callbacks.loadWorkingKey(SessionKeyType.MAC_KEY, hostResponseData.getKeyData().getMacKey());
    }

    private void handlePinKeyLoadTransResponse() throws PoiLibFailureException {
        status = Status.WAITING_FOR_PIN_KEY_LOAD_TRANS_RESPONSE;
        callbacks.loadWorkingKey(SessionKeyType.PIN_KEY, hostResponseData.getKeyData().getPinKey());
    }

    private void handleFieldKeyLoadTransResponse() throws PoiLibFailureException {
        status = Status.WAITING_FOR_FIELD_KEY_LOAD_TRANS_RESPONSE;
        callbacks.loadWorkingKey(SessionKeyType.FIELD_KEY, hostResponseData.getKeyData().getFieldKey());
    }

    private void verifyTransactionResponseMacBlock() throws PoiLibFailureException {
        // The MAC block is built from interacData as filled in by verifyTransactionResponseMac.
        byte[] macBlock = hostSupport.getMacCalculator().getTransactionResponseMacBlock(interacData);
        status = Status.WAITING_FOR_TRANS_RESPONSE_MAC_VERIFY;
        callbacks.calculateMac(macBlock);
    }

    private void transactionResponseMacVerifySuccess() throws PoiLibFailureException {
        logger.i("Host response MAC verified");

        // Only a verified response may change keys. The merge targets the keys from the last
        // completed load.
        if (interacData.keysChanged) {
            logger.i("Keys Changed");

            // Apply new keys; keys missing from the response keep their current value
            KeyData keysInResponse = hostResponseData.getKeyData();

            // Example: a response that carries only a new PIN key replaces just the PIN key, and
            // the MAC and field keys keep their earlier values.
            if (keysInResponse.getMacKey() != null) {
                currentKeyData.setMacKey(keysInResponse.getMacKey());
            }

            if (keysInResponse.getPinKey() != null) {
                currentKeyData.setPinKey(keysInResponse.getPinKey());
            }

            if (keysInResponse.getFieldKey() != null) {
                currentKeyData.setFieldKey(keysInResponse.getFieldKey());
            }

            interacData.keyData = currentKeyData;
            hostSupport.afterKeyLoad(interacData, hostResponseData, false);

            // Calculate mac of new key data so we can persist it
            md = getPersistedKeyMacBlock(currentKeyData);
            status = Status.WAITING_FOR_MAC_CALC_FOR_PERSIST_TRANS_RESPONSE;
            callbacks.calculateMac(md.macBlock);
        } else {
            afterAuth(true);
        }
    }

    /**
     * isValid selects which hostSupport hook runs. Only a REQUEST_KEYS action changes keysNeeded;
     * the flow always ends INACTIVE with verifyComplete.
     */
    private void afterAuth(boolean isValid) throws PoiLibFailureException {
        HostSupportAction action = isValid
                ? hostSupport.afterAuthorize(interacData, hostResponseData)
                : hostSupport.afterBadAuthResponse(interacData, hostResponseData);

        if (action == HostSupportAction.REQUEST_KEYS) {
            keysNeeded = true;
        }

        status = Status.INACTIVE;
        callbacks.verifyComplete(isValid);
    }

    /**
     * The device may already hold keys loaded from this rejected response. Previous keys are
     * reloaded first when any exist; otherwise the failure is reported at once.
     */
    private void transactionResponseMacVerifyFail() throws PoiLibFailureException {
        logger.e("Host response MAC mismatch!");

        if (currentKeyData != null) {
            loadCurrentMacKey();
        } else {
            afterAuth(false);
        }
    }

    /**
     * Only keys that the response carried, and so may have replaced, are reloaded from
     * currentKeyData. An exception from the callback sets keysNeeded and moves on to the PIN key.
     */
    private void loadCurrentMacKey() throws PoiLibFailureException {
        try {
            if (hostResponseData.getKeyData().getMacKey() != null) {
                status = Status.WAITING_FOR_MAC_CURRENT_KEY_LOAD;
                callbacks.loadWorkingKey(SessionKeyType.MAC_KEY, currentKeyData.getMacKey());
                return;
            }
        } catch (Exception ex) {
            logger.w("Unable to restore old MAC key");
            keysNeeded = true;
        }

        loadCurrentPinKey();
    }

    /**
     * Same pattern as the MAC key; it runs directly when no MAC key was in the response, or after
     * the MAC key restore is acknowledged.
     */
    private void loadCurrentPinKey() throws PoiLibFailureException {
        try {
            if (hostResponseData.getKeyData().getPinKey() != null) {
                status = Status.WAITING_FOR_PIN_CURRENT_KEY_LOAD;
                callbacks.loadWorkingKey(SessionKeyType.PIN_KEY, currentKeyData.getPinKey());
                return;
            }
        } catch (Exception ex) {
            logger.w("Unable to restore old PIN key");
            keysNeeded = true;
        }

        loadCurrentFieldKey();
    }

    /**
     * Last link of the restore chain; every path through it ends in afterAuth(false).
     */
    private void loadCurrentFieldKey() throws PoiLibFailureException {
        try {
            if (hostResponseData.getKeyData().getFieldKey() != null) {
                status = Status.WAITING_FOR_FIELD_CURRENT_KEY_LOAD;
                callbacks.loadWorkingKey(SessionKeyType.FIELD_KEY, currentKeyData.getFieldKey());
                return;
            }
        } catch (Exception ex) {
            logger.w("Unable to restore old field key");
            keysNeeded = true;
        }

        afterAuth(false);
    }

    /**
     * Delegates to the MAC calculator that hostSupport supplies.
     */
    private byte[] getKeyLoadResponseMacBlock(InteracData interacData) {
        return hostSupport.getMacCalculator().getKeyLoadResponseMacBlock(interacData);
    }

    /**
     * The returned object carries both the block to MAC and the key string stored with that MAC.
     */
    private PersistedKeyMacData getPersistedKeyMacBlock(KeyData keyData) {
        return new PersistedKeyMacData(keyData);
    }

    /**
     * Each WAITING value names the device result that continueLoadKeys handles next.
     */
    public enum Status {
        INACTIVE,
        WAITING_FOR_MAC_KEY_LOAD,
        WAITING_FOR_MAC_VERIFY,
        WAITING_FOR_PIN_KEY_LOAD,
        WAITING_FOR_FIELD_KEY_LOAD,
        WAITING_FOR_MAC_CALC_FOR_PERSIST,
        WAITING_FOR_MAC_CALC_FOR_PERSIST_TRANS_RESPONSE,
        WAITING_FOR_MAC_KEY_LOAD_TRANS_RESPONSE,
        WAITING_FOR_FIELD_KEY_LOAD_TRANS_RESPONSE,
        WAITING_FOR_PIN_KEY_LOAD_TRANS_RESPONSE,
        WAITING_FOR_TRANS_RESPONSE_MAC_VERIFY,
        WAITING_FOR_MAC_CURRENT_KEY_LOAD,
        WAITING_FOR_PIN_CURRENT_KEY_LOAD,
        WAITING_FOR_FIELD_CURRENT_KEY_LOAD
    }

    /**
     * Decides which MAC block verifyMacBlock builds and whether finishKeyLoad persists the keys.
     */
    enum KeyLoadSource {
        CACHED,
        KEY_EXCHANGE,
        LOCAL_STORAGE
    }
}
