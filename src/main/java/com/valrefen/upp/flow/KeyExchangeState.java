/*
 * Runs session key loading and MAC work for the AbstractKeyExchangeState that created it, then
 * hands control back to that state. A POS message starts one of three jobs: loading keys from a
 * host key-exchange response, checking the MAC of a host transaction response, or computing the
 * MAC for an outgoing payment request. SessionKeyManager holds the key logic and calls this object
 * back through its SessionKeyCallbacks methods, which turn into MAC_CALC and SET_SESSION_KEY
 * device writes. status records which device reply is pending, so each reply goes either back to
 * the manager or into the authorization step. Results return to previousState as a returnPosType
 * message carrying the host response, with an error code set on that state first when something
 * fails.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.KeyExchangeEvent;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.keys.SessionKeyCallbacks;
import com.valrefen.poilib.keys.SessionKeyManager;
import com.valrefen.poilib.keys.SessionKeyType;
import com.valrefen.poilib.util.NumberUtils;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMacUtils;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;

/**
 * State to handle key exchange and MAC calculation. We implement SessionKeyCallbacks so that we can properly respond to updates from the
 * SessionKeyManager.
 */
public class KeyExchangeState extends AbstractUppDeviceState implements SessionKeyCallbacks
{
    /**
     * Key written in place of the PIN key after a failed PIN key load, before the real key is
     * written again; see the SET_SESSION_KEY case.
     */
    static final String DUMMY_KEY = "0000000000000000";
    /**
     * Last host response taken from a POS message; it is forwarded to previousState inside the
     * message built by returnToPreviousState.
     */
    private HostResponseData hrd;
    private final AbstractKeyExchangeState previousState;
    private final PosRequestMessageType returnPosType;

    /**
     * Real PIN key kept so it can be written again after the DUMMY_KEY write; only non-dummy loads
     * in tryLoadPinKey set it.
     */
    private String pinKey;
    /**
     * True while the pending SET_SESSION_KEY write is DUMMY_KEY; it also stops tryLoadPinKey from
     * overwriting pinKey or counting an attempt.
     */
    private boolean isDummy;
    /**
     * Real PIN key writes since the manager last handed over a PIN key; reset in loadWorkingKey
     * and checked against the retry limit.
     */
    private int pinAttemptNum = 0;

    Status status;
    /**
     * Set when a MAC for a payment request is asked for; while non-null, keyExchangeComplete goes
     * on to that MAC instead of moving to OnlineDeviceState.
     */
    private PaymentData requestPaymentData;
    private final SessionKeyManager sessionKeyManager;

    /**
     * Constructor.
     * @param context A UppContext.
     * @param previousState The AbstractKeyExchangeState that requested the key exchange.
     * @param returnPosType The PosRequestMessageType that should be returned after a completed key exchange.
     */
    KeyExchangeState(UppContext context, AbstractKeyExchangeState previousState, PosRequestMessageType returnPosType)
    {
        super(context);
        this.previousState = previousState;
        this.returnPosType = returnPosType;
        sessionKeyManager = context.getSessionKeyManager();
        // Registers this instance so the manager's callbacks, such as loadWorkingKey, calculateMac
        // and keyExchangeComplete, arrive here.
        sessionKeyManager.setSessionKeyEventCallbacks(this);
        status = Status.INACTIVE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handlePosMessage(PosRequestMessage posRequestMessage) throws PoiLibFailureException
    {
        switch (posRequestMessage.getType())
        {
            case KEY_EXCHANGE:
                hrd = (HostResponseData) posRequestMessage.getData();
                // A missing host response or manager is a hard failure, while a host refusal or
                // absent key data is reported to previousState through keyExchangeFailed.
                if (hrd == null || sessionKeyManager == null)
                {
                    throw new PoiLibFailureException("Operation not supported!");
                }
                else if (!"ACCEPT".equals(hrd.getDecision())
                        || hrd.getKeyData() == null)
                {
                    keyExchangeFailed("Invalid key exchange data!");
                }
                else
                {
                    sessionKeyManager.loadKeys(hrd);
                }
                break;
            case VERIFY_TRANSACTION_RESPONSE:
                context.getLogger().i("Verifying Transaction Response for Interac");
                hrd = (HostResponseData) posRequestMessage.getData();
                // With key data the manager checks the MAC; without it the response is marked
                // verified and previousState gets the host reason code, with 3012 passed to
                // NumberUtils.tryParseInt as its fallback.
                if (hrd.getKeyData() != null)
                {
                    sessionKeyManager.verifyTransactionResponseMac(hrd, context.getInteracData());
                }
                else
                {
                    context.getInteracData().verifiedResponse = true;
                    returnToPreviousState("No Key Data!", NumberUtils.tryParseInt(hrd.getReasonCode(),
                            3012));
                }
                break;
            case CALCULATE_MAC_FOR_REQUEST:
                requestPaymentData = (PaymentData) posRequestMessage.getData();
                // If keys must be loaded first the MAC is deferred: when loading ends in
                // keyExchangeComplete, the stored requestPaymentData makes it call
                // calculateMacForRequest.
                if(sessionKeyManager.areKeysNeeded())
                {
                    sessionKeyManager.deviceInitialized();
                }
                else
                {
                    calculateMacForRequest();
                }
                break;
            default:
                super.handlePosMessage(posRequestMessage);
                break;
        }
    }

    private void calculateMacForRequest() throws PoiLibFailureException
    {
        // The sequence number is stored in the Interac data before the MAC block is built from
        // that same data.
        context.getInteracData().interacSequenceNumber = context.getHostSupport().interacSequenceNumber();
        calculateMac(context.getHostSupport().getMacCalculator().getTransactionRequestMacBlock(context.getInteracData()));
        // Must come after calculateMac, which sets WAITING_FOR_MAC_CALC; without this overwrite
        // the device reply would go to continueLoadKeys instead of the authorization step.
        status = Status.WAITING_FOR_MAC_CALC_FOR_TRANSACTION_REQUEST;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("PMD.NonCaseWithoutBreak")
    @Override
    protected void handleDeviceMessage(UppMessage deviceMessage) throws PoiLibFailureException
    {
        switch (deviceMessage.getId())
        {
            case MAC_CALC:
                String message = deviceMessage.getData().parseAsString(UppConstants.UPP_CHARSET);
                // getMacFromResponse throws on a malformed reply whichever status is pending, so a
                // bad MAC never reaches the manager or the authorization request.
                String macCalcResponse = getMacFromResponse(message);
                if (status == Status.WAITING_FOR_MAC_CALC)
                {
                    sessionKeyManager.continueLoadKeys(macCalcResponse);
                }
                else if (status == Status.WAITING_FOR_MAC_CALC_FOR_TRANSACTION_REQUEST)
                {
                    context.getInteracData().macBlock = macCalcResponse;
                    context.getHostSupport().beforeAuthorize(context.getInteracData());
                    requestPaymentData.setInteracData(context.getInteracData());
                    setEvent(new AuthRequestEvent(requestPaymentData));
                    setNextState(previousState);
                    // Marks host authorization as started; LineDisplayState stops accepting line
                    // items once this is set.
                    context.setHasInitiatedHostAuth(true);
                    status = Status.INACTIVE;
                }
                // TODO: Else return error?
                break;
            case SET_SESSION_KEY:
                String resultStatus = deviceMessage.getData().parseAsString(UppConstants.UPP_CHARSET);

                // A reply to the DUMMY_KEY write is not checked; the flag is cleared first so the
                // retry of the real key counts as an attempt and stores pinKey again.
                if(isDummy)
                {
                    isDummy = false;
                    tryLoadPinKey(pinKey);
                }
                else if(!StringUtil.isNullOrEmpty(resultStatus) && resultStatus.charAt(0) == '0')
                {
                    sessionKeyManager.continueLoadKeys(null);
                }
                else
                {
                    // Example: the first real write leaves pinAttemptNum at 1, so a failure leads
                    // to the dummy write and one retry at 2, and a second failure throws; at most
                    // two real writes are made per PIN key.
                    if(pinAttemptNum > 1)
                    {
                        throw new PoiLibFailureException("PIN load failed");
                    }
                    // Set before the call so tryLoadPinKey leaves pinKey and the count unchanged.
                    isDummy = true;
                    tryLoadPinKey(DUMMY_KEY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void calculateMac(byte[] data) throws PoiLibFailureException
    {
        // Every MAC_CALC reply is routed to the key load unless the caller changes status
        // afterwards, as calculateMacForRequest does.
        status = Status.WAITING_FOR_MAC_CALC;
        context.writeMessage(UppMessageId.MAC_CALC, UppMacUtils.calculateMacPayLoad(
                context.getMacSessionKey(), data));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadWorkingKey(SessionKeyType sessionKeyType, String keyData) throws PoiLibFailureException
    {
        switch (sessionKeyType)
        {
            case PIN_KEY:
                // A new PIN key from the manager restarts the attempt count before its first
                // write.
                pinAttemptNum = 0;
                tryLoadPinKey(keyData);
                break;
            case MAC_KEY:
                // Stored in the context because calculateMac builds every MAC payload with it.
                context.setMacSessionKey(keyData);
                // MAC and field keys need no device write in this state, so loading continues
                // straight away.
                sessionKeyManager.continueLoadKeys(keyData);
                break;
            case FIELD_KEY:
                sessionKeyManager.continueLoadKeys(keyData);
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyExchangeComplete() throws PoiLibFailureException
    {
        // Non-null only when the exchange began from CALCULATE_MAC_FOR_REQUEST, so the pending
        // request MAC is made now.
        if (requestPaymentData != null)
        {
            calculateMacForRequest();
        }
        else
        {
            setNextState(new OnlineDeviceState(context));
            status = Status.INACTIVE;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestKeys()
    {
        // The host support prepares the Interac data before the KeyExchangeEvent carrying it is
        // raised.
        context.getHostSupport().beforeKeyExchange(context.getInteracData());
        setEvent(new KeyExchangeEvent(context.getInteracData()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyExchangeFailed(String error)
    {
        context.getLogger().e("Key Exchange Failed: " + error);
        // 3138 is the response code previousState receives for every failure reported here.
        returnToPreviousState(error, 3138);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void verifyComplete(boolean verified)
    {
        // verifiedResponse is set in both outcomes; a failed MAC shows only as error code 3142 on
        // previousState.
        context.getInteracData().verifiedResponse = true;
        status = Status.INACTIVE;
        if (verified)
        {
            returnToPreviousState();
        }
        else
        {
            returnToPreviousState("MAC Verify Fail!", 3142);
        }
    }

    private void returnToPreviousState(String errorMsg, int responseCode)
    {
        // The error is set on previousState before the message is forwarded, so it is in place
        // when that state handles returnPosType.
        previousState.setKeyExchangeError(errorMsg, responseCode);
        returnToPreviousState();
    }

    private void returnToPreviousState()
    {
        passPosRequestMessageToNextState(new PosRequestMessage(returnPosType, hrd));
        setNextState(previousState);
    }

    private String getMacFromResponse(String macResponse) throws PoiLibFailureException
    {
        // Accepts only a 9-character reply whose first character is '0'; the remaining 8
        // characters are returned as the MAC.
        if (StringUtil.isNullOrEmpty(macResponse) || macResponse.length() < 9 || macResponse.length() > 9
                || macResponse.charAt(0) != '0')
        {
            throw new PoiLibFailureException("MAC calculation failed: " + macResponse);
        }
        return macResponse.substring(1);
    }

    private void tryLoadPinKey(String keyData) throws PoiLibFailureException
    {
        status = Status.WAITING_PIN_WRITE;
        if (!isDummy)
        {
            pinKey = keyData;
            pinAttemptNum++;
        }
        // Sent as upper-case bytes in the platform default charset, since getBytes() is called
        // with no argument.
        context.writeMessage(UppMessageId.SET_SESSION_KEY, keyData.toUpperCase().getBytes());
    }

    PoiEvent getEventForTesting()
    {
        return getEvent();
    }

    enum Status
    {
        INACTIVE, WAITING_PIN_WRITE, WAITING_FOR_MAC_CALC, WAITING_FOR_MAC_CALC_FOR_TRANSACTION_REQUEST, WAITING_FOR_MAC_CALC_FOR_ERROR_EVENT
    }
}
