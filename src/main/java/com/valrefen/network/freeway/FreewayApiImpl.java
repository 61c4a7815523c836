/*
 * Sends card transaction requests as SOAP over HttpURLConnection, or answers them from the
 * store-and-forward (SaF) offline store, and asks the caller's error callbacks what to do when a
 * send fails. makeRequest first retries any pending Interac void and pending reversal.
 * makeRequestInternal then wraps makeRequestInternalInner with logging, hook calls and PIN
 * masking. The inner method routes SaF request IDs through handleSafRequest and handleSafVoid, and
 * sends everything else through makeFreewayRequest. Failed outcomes go to generateFailureAction
 * and runErrorCallbacks, which can retry, reverse, approve offline or mark the sale as POS-stored.
 * Reversals and acknowledgements use their own endpoints. A failed Interac void is held in
 * instance fields until a later makeRequest succeeds in sending it.
 */
package com.valrefen.network.freeway;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.builders.VoidRequestBuilder;
import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;
import com.valrefen.network.freeway.interfaces.FreewayApiHook;
import com.valrefen.network.freeway.interfaces.InternalApi;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.VoidRequestData;
import com.valrefen.network.freeway.models.VoidResponseData;
import com.valrefen.network.freeway.models.VoidServiceReason;
import com.valrefen.network.freeway.saf.BundledSafResponse;
import com.valrefen.network.freeway.saf.LocalRequestId;
import com.valrefen.network.freeway.saf.OfflineVoidResponse;
import com.valrefen.network.freeway.saf.RequestIdType;
import com.valrefen.network.freeway.saf.ReversalQueue;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.SafStorageData;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * This class contains the implementation of FreewayApi.
 * It will deal with the business logic for internal API usage.
 * That logic is broken into 2 main effective segments.
 *
 * 1) Logic to deal with offline/SaF request matters
 * 2) Logic to deal with pre-request/post-response during core API interaction.
 */
class FreewayApiImpl implements InternalApi {

    /**
     * Turns requests into the SOAP body and parses SOAP responses back into TransactionResponse
     * objects.
     */
    private final SoapSerializer mSoapSerializer;
    /**
     * Used only to build log text for responses, so what gets logged goes through this serializer
     * rather than the raw response.
     */
    private final ScrubbingSerializer mScrubbingSerializer;
    private final StoreAndForward mStoreAndForward;
    /**
     * Taken from the SaF store by the first constructor and passed in directly by the second.
     * makeRequest asks it to clear pending reversals, and failed reversals are queued on it.
     */
    private final ReversalQueue mReversalQueue;
    private final FastaService mFastaService;
    /**
     * Read each time a connection is set up, so a change through setTimeout affects only later
     * requests.
     */
    private int mTimeoutMillis;
    /**
     * Optional. While it is null, no before or after hook calls are made and no hook ID is
     * attached to responses.
     */
    private FreewayApiHook mHook;
    /**
     * Stays null unless pre-Lollipop TLS was requested and the factory was built without error. It
     * is handed to every connection setup.
     */
    private final TlsSocketFactory mOptionalTlsSocketFactory;
    /**
     * Wraps a null logger until setLogger replaces it. setLogger creates a new shim rather than
     * changing this one.
     */
    private LogShim mLog = new LogShim(null);
    /**
     * Holds an Interac void whose send failed. Every makeRequest resends it before doing anything
     * else, until it completes or runs out of retries.
     */
    private RequestBundle pendingInteracVoid = null;
    /**
     * Counts resend attempts of pendingInteracVoid. It is always cleared together with that field
     * in resetPendingInteracVoid.
     */
    private int pendingInteracVoidAttempts = 0;

    /**
     * Builds the reversal queue from the SaF store and creates its own FASTA service backed by a
     * single-thread executor.
     */
    FreewayApiImpl(final SoapSerializer soapSerializer,
                   final ScrubbingSerializer scrubbingSerializer,
                   final StoreAndForward storeAndForward,
                   final int timeoutMillis,
                   final boolean allowPreLollipopTls) {
        mSoapSerializer = soapSerializer;
        mScrubbingSerializer = scrubbingSerializer;
        mStoreAndForward = storeAndForward;
        mReversalQueue = mStoreAndForward.getReversalQueue();
        mFastaService = new FastaServiceImpl(mStoreAndForward, Executors.newSingleThreadExecutor());
        mTimeoutMillis = timeoutMillis;
        mHook = null;
        TlsSocketFactory localTlsSocketFactory = null;
        // A failure to build the TLS factory is only logged. Connections then go out with a null
        // factory, exactly as when the option is off.
        if (allowPreLollipopTls) {
            try {
                localTlsSocketFactory = new TlsSocketFactory();
            } catch (final Exception e) {
                mLog.e("Failed to generate TlsSocketFactory for pre-Lollipop device!", e);
            }
        }
        mOptionalTlsSocketFactory = localTlsSocketFactory;
    }

    /**
     * Takes every collaborator ready-made, including the reversal queue and FASTA service, and
     * never installs a TLS factory.
     */
    FreewayApiImpl(final SoapSerializer soapSerializer,
                   final ScrubbingSerializer scrubbingSerializer,
                   final StoreAndForward storeAndForward,
                   final ReversalQueue reversalQueue,
                   final FastaService fastaService,
                   final int timeoutMillis) {
        mSoapSerializer = soapSerializer;
        mScrubbingSerializer = scrubbingSerializer;
        mStoreAndForward = storeAndForward;
        mReversalQueue = reversalQueue;
        mFastaService = fastaService;
        mTimeoutMillis = timeoutMillis;
        mHook = null;
        mOptionalTlsSocketFactory = null;
    }

    @Override
    public void setHook(final FreewayApiHook apiHook) {
        mHook = apiHook;
    }

    @Override
    public void setLogger(final Logger logger) {
        // Hands the same logger to the SaF store and the FASTA service, so all three log through
        // one destination.
        mLog = new LogShim(logger);
        mStoreAndForward.setLogger(logger);
        mFastaService.setLogger(logger);
    }

    @Override
    public StoreAndForward getStoreAndForward() {
        return mStoreAndForward;
    }

    @Override
    public TransactionResponse makeRequestForSaf(final RequestBundle requestBundle)
            throws Exception {
        // Passes null callbacks, so a failed send never reaches the error callbacks. It also skips
        // the pending Interac void and reversal checks that makeRequest performs.
        return makeRequestInternal(requestBundle, null);
    }

    @Override
    public TransactionResponse makeRequest(final RequestBundle requestBundle,
                                           final FreewayErrorCallbacks callbacks) throws Exception {
        // Don't allow reversal requests through here.
        if (requestBundle.isReversal()) {
            // Reversals must go through makeReversalRequest, which hits a separate endpoint.
            throw new IllegalArgumentException("Cannot call a reversal request from here!");
        }
        // Don't allow null callback. Too easy to miss error handling.
        if (callbacks == null) {
            throw new IllegalArgumentException("Callbacks cannot be null!");
        }
        // Ensure a pending Interac void or Reversal isn't blocking usage.
        if (!hasPendingInteracVoid() && (mReversalQueue.attemptPendingReversal(this))) {
            // We can continue!
            return makeRequestInternal(requestBundle, callbacks);
        } else {
            // The && short-circuits, so while an Interac void is still failing the reversal queue
            // is not tried. DID_NOT_ATTEMPT tells the callbacks that nothing was sent. Only
            // APPROVE_OFFLINE_ACTION and POS_STORED give an approval. Every other action,
            // RETRY_ACTION included, ends in an offline decline that carries the handler's
            // message, and nothing is retried here.
            final FailureActionBundle failureActionBundle = generateFailureAction(requestBundle,
                    callbacks, FreewayErrorType.DID_NOT_ATTEMPT);
            if (failureActionBundle.getAction().equals(FailureAction.APPROVE_OFFLINE_ACTION)) {
                // Stored through the SaF store with no void data and no reversal flag, because no
                // send was attempted.
                return wrapKnownResponseWithRequestLogic(requestBundle,
                        mStoreAndForward.createOfflineResponse(requestBundle, null, false));
            } else if (failureActionBundle.getAction().equals(FailureAction.POS_STORED)) {
                return wrapKnownResponseWithRequestLogic(requestBundle, getPosApprovalResponse(requestBundle));
            } else {
                return wrapKnownResponseWithRequestLogic(
                        requestBundle, TransactionResponse.createOfflineDeclineResponse(
                                failureActionBundle.getMessage()));
            }
        }
    }

    /**
     * Returns true when an Interac void was pending AND there's another attempt left.
     * @return true if void was attempted and failed but has more attempts.
     * @throws Exception from the void request.
     */
    private boolean hasPendingInteracVoid() throws Exception {
        if (pendingInteracVoid == null) {
            return false;
        }
        // The count is incremented before sending, so it includes this attempt. With a retry count
        // of 3, failures on attempts 1 and 2 return true and block the caller. A third failure
        // clears the void and returns false, and the transaction goes ahead.
        pendingInteracVoidAttempts++;
        getLogger().i("Attempting pending Interac void.");
        final ResponseBundle voidResponse = makeFreewayRequest(pendingInteracVoid);
        final FreewayErrorType errorType = voidResponse.getFreewayErrorType();
        // The decision is only logged. It can be null when the bundle holds no response.
        final String decision = voidResponse.getResponse() != null ? voidResponse.getResponse().decision() : null;
        // A null error type counts as completion whatever the decision is, so even a rejected void
        // is cleared and never resent.
        if (errorType == null) {
            getLogger().e("Pending Interac void complete: " + decision);
            if (voidResponse.getResponse() != null) {
                mLog.d(mScrubbingSerializer.serialize(voidResponse.getResponse()));
            }
            resetPendingInteracVoid();
            return false;
        }
        getLogger().e("Pending Interac void failed with error: " + errorType);
        // Reuses the reversal queue's retry limit rather than a separate setting for voids.
        if (pendingInteracVoidAttempts >= mReversalQueue.getRetryCount()) {
            getLogger().e("Pending Interac void exceeded retry limit.");
            resetPendingInteracVoid();
            return false;
        } else {
            getLogger().w("Pending Interac void failed " + pendingInteracVoidAttempts + " time(s). Will re-attempt before next transaction.");
            return true;
        }
    }

    private void resetPendingInteracVoid() {
        // Both fields are cleared together, so the next stored void starts counting from zero.
        pendingInteracVoid = null;
        pendingInteracVoidAttempts = 0;
    }

    @Override
    public TransactionResponse makeSafRequest(final RequestBundle requestBundle)
            throws Exception {
        final TransactionResponse response;
        // The hook ID is taken before any SaF work, so afterResponseHook gets the same ID
        // whichever branch produces the response.
        final String hookId = mHook != null ? mHook.beforeRequest(requestBundle) : null;
        // Only requests carrying a SaF-style order request ID can match a SaF void. All other
        // requests get an offline response stored without being sent.
        if (shouldCheckSaf(requestBundle)) {
            final ResponseBundle bundle = handleSafVoid(requestBundle);
            if (bundle != null) {
                // handleSafVoid returns null for anything that is not a void or whose SaF code no
                // case handles. Those requests fall back to an offline response.
                response = bundle.getResponse();
            } else {
                response = mStoreAndForward.createOfflineResponse(requestBundle, null, false);
            }
        } else {
            response = mStoreAndForward.createOfflineResponse(requestBundle, null, false);
        }
        afterResponseHook(hookId, response);
        return response;
    }

    /**
     * Gives a response decided without an online send the same treatment as makeRequestInternal:
     * logging, the reversal guard, hook calls, PIN masking and response logging. Hook callers then
     * see the same sequence either way.
     */
    private TransactionResponse wrapKnownResponseWithRequestLogic(final RequestBundle requestBundle,
                                                                 final TransactionResponse response) throws Exception {
        logRequest(requestBundle);
        if (requestBundle.isReversal()) {
            throw new IllegalArgumentException("Cannot make a reversal request with makeRequest!");
        }
        final String hookId = mHook != null ? mHook.beforeRequest(requestBundle) : null;
        // Masking comes after beforeRequest, so the hook receives the bundle before its PIN fields
        // are masked.
        scrubPinData(requestBundle);
        afterResponseHook(hookId, response);
        // Logging
        mLog.d(mScrubbingSerializer.serialize(response));
        return response;
    }

    private TransactionResponse makeRequestInternal(final RequestBundle requestBundle,
                                                    final FreewayErrorCallbacks callbacks)
            throws Exception {
        // Logging runs before the reversal check, so a rejected reversal bundle is still logged,
        // with the ABORT marker.
        logRequest(requestBundle);
        if (requestBundle.isReversal()) {
            throw new IllegalArgumentException("Cannot make a reversal request with makeRequest!");
        }
        final String hookId = mHook != null ? mHook.beforeRequest(requestBundle) : null;
        // Any callback-driven retries happen inside this call. Masking afterwards means every
        // retry still sends the unmasked PIN data.
        final TransactionResponse response = makeRequestInternalInner(requestBundle, callbacks);
        // Masks the PIN key serial number and PIN block in place on the request, so the bundle
        // must not be sent again after this point.
        scrubPinData(requestBundle);
        afterResponseHook(hookId, response);
        // Logging
        mLog.d(mScrubbingSerializer.serialize(response));
        return response;
    }

    /**
     * The inner workings of makeRequest().. relies on the outer method
     * for modification of the request and logging.
     *
     * General flow is as follows:
     * 1) Check the SaF data service for the request and handle appropriately
     * 2) Make a request to Freeway.
     * 3) Handle any non-success outcome by making UI callbacks to the callers callbacks
     *
     * @param requestBundle wrapper for the transaction request
     * @param callbacks The callbacks interface for calling back to the POS for help to deal with failure.
     * @return A provider TransactionResponse.
     * @throws Exception from the SaF store or the request.
     */
    TransactionResponse makeRequestInternalInner(final RequestBundle requestBundle,
                                                 final FreewayErrorCallbacks callbacks) throws Exception {
        final ResponseBundle responseBundle;
        // SaF-style order IDs mean the referenced transaction may still sit in the offline store,
        // so they are resolved there before or instead of an online send.
        if (shouldCheckSaf(requestBundle)) {
            responseBundle = handleSafRequest(requestBundle);
        } else {
            responseBundle = makeFreewayRequest(requestBundle);
        }
        // This can be null, for example when makeFreewayRequest built the bundle from an error
        // type alone. shouldTriggerCallbacksOrDefault treats null as a failure.
        TransactionResponse response = responseBundle.getResponse();
        if (shouldTriggerCallbacksOrDefault(requestBundle, responseBundle)) {
            // Generate a failure action based on the users callbacks.
            if (callbacks != null) {
                // With RETRY_ACTION, runErrorCallbacks calls back into this method, so the
                // recursion goes on for as long as the callbacks keep asking to retry.
                response = runErrorCallbacks(requestBundle, responseBundle, callbacks);
            }
            // Also covers the case of null callbacks, as in makeRequestForSaf, when the failed
            // send produced no response at all.
            if (response == null) {
                // Safeguard against any null responses.
                response = TransactionResponse.createOfflineDeclineResponse();

            }
        }
        return response;
    }

    private boolean shouldCheckSaf(final RequestBundle request) {
        // True only when the request, its order request ID and the SaF-ID test all pass. Requests
        // without an order ID always go straight online.
        return request.getRequest() != null
                && request.getRequest().orderRequestId() != null
                && OfflineUtils.isSafRequestId(request.getRequest().orderRequestId());
    }

    private boolean shouldTriggerCallbacksOrDefault(final RequestBundle requestBundle,
                                                    final ResponseBundle responseBundle) {
        final TransactionResponse response = responseBundle.getResponse();
        final boolean invokeErrorActions;
        // A missing response always triggers error handling, even during a replay.
        if (response == null) {
            invokeErrorActions = true;
        } else {
            // During a replay a failure bundle is returned as is. Outside a replay, a failure
            // bundle with reason code 3022 also skips the callbacks.
            invokeErrorActions = !requestBundle.isReplay() &&
                    responseBundle.isFailureBundle() &&
                    // If we aren't in a replay, and made a failed request, and it isn't a 3022, inform the caller.
                    // A 3022 indicates a duplicate Freeway request. This is a 'success' case and we don't inform callers.
                    responseBundle.getResponse().reasonCode() != 3022;
        }
        return invokeErrorActions;
    }

    TransactionResponse runErrorCallbacks(final RequestBundle requestBundle,
                                          final ResponseBundle responseBundle,
                                          final FreewayErrorCallbacks callbacks)
            throws Exception {
        // Generate a failure action based on the users callbacks.
        final FailureActionBundle failureActionBundle = generateFailureAction(requestBundle,
                callbacks, responseBundle.getFreewayErrorType());
        final FailureAction failureAction = failureActionBundle.getAction();
        // The POS sync attempt number is raised before resending, so the retry is sent as a new
        // attempt of the same POS sync ID.
        if (failureAction.equals(FailureAction.RETRY_ACTION)) {
            getLogger().i("Retrying transaction: " + requestBundle.getPosSyncId());
            requestBundle.incrementPosSyncAttemptNum();
            // Runs the whole inner flow again, including the SaF lookup and this callback step.
            return makeRequestInternalInner(requestBundle, callbacks);
        } else if (failureAction.equals(FailureAction.ABORT_ACTION)) {
            // Deal with reversals if required before returning our failed response.
            reverseIfRequired(requestBundle, responseBundle);
        } else if (failureAction.equals(FailureAction.APPROVE_OFFLINE_ACTION)) {
            // Passes along any SaF void data, and whether the error type calls for a reversal, so
            // the stored offline record knows to reverse if its replay fails.
            return mStoreAndForward.createOfflineResponse(requestBundle,
                    responseBundle.getOfflineVoidResponse(),
                    responseBundle.getFreewayErrorType().requiresReversal());
        } else if (failureAction.equals(FailureAction.POS_STORED)) {
            // Deal with reversals if required before returning our failed response.
            reverseIfRequired(requestBundle, responseBundle);
            // Any reversal is sent or queued first, then the caller gets an offline approval
            // flagged as POS-stored.
            return getPosApprovalResponse(requestBundle);
        }
        // Return the response from the last request, or an offline decline if there is none.
        return responseBundle.getResponse() != null ? responseBundle.getResponse() :
                TransactionResponse.createOfflineDeclineResponse(failureActionBundle.getMessage());
    }

    private TransactionResponse getPosApprovalResponse(final RequestBundle requestBundle) {
        // Starts from OfflineUtils' offline approval with no void data and copies it through the
        // builder so that only posStored changes.
        final TransactionResponse response = OfflineUtils.
                createOfflineApprovalResponse(requestBundle.getRequest(), null).
                toBuilder()
                        .posStored(true)
                        .build();
        return response;
    }

    private void reverseIfRequired(final RequestBundle requestBundle,
                                   final ResponseBundle responseBundle)
            throws Exception {
        // A reversal needs both an error type that calls for one and a request type that
        // ReversalUtils says can be reversed. If either check fails, nothing is sent or queued.
        if (responseBundle.getFreewayErrorType().requiresReversal() &&
                // Check if this request needs to be reversed
                ReversalUtils.requiresReversal(requestBundle.getRequest())) {
            // Any failure of the online reversal, including HTTP error codes turned into
            // exceptions, puts the bundle on the reversal queue. makeRequest later drains that
            // queue before new transactions.
            try {
                // First attempt to make the reversal request.
                makeReversalRequest(requestBundle);
            } catch (Exception ignored) {
                // Reversals are always stored if Freeway can't be directly reached.
                // We won't wait around while the user processes errors.
                // They'll be cleared up for us at a later time if required.
                mReversalQueue.addReversalToQueue(requestBundle);
            }
        }
    }

    //region Internal Api Methods

    @Override
    public boolean downloadFile(final URL url,
                                final File destination) {
        final InputStream inputStream;
        try {
            // Plain GET with the shared timeout. Only HTTP 200 writes the destination file. Any
            // other status, or any exception along the way, returns false.
            final HttpURLConnection urlConnection = ApiUtils.setupSimpleGetRequest(url, mTimeoutMillis);
            ApiUtils.setOptionalTlsSocketFactory(urlConnection, mOptionalTlsSocketFactory);
            final int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                IoUtil.toFile(inputStream, destination);
                return true;
            }
        } catch (final Exception e) {
            // Deal with in return code
        }
        return false;
    }

    @Override
    public void setTimeout(final int timeoutMillis) {
        // Connections already open keep their timeout. Only requests started after this call use
        // the new value.
        mTimeoutMillis = timeoutMillis;
    }

    @Override
    public void makeReversalRequest(final RequestBundle requestBundle)
            throws Exception {
        // Sets the reversal flag on the caller's bundle. Later logRequest calls print ABORT for
        // it, and makeRequestInternal rejects it.
        mLog.i("Reversal for PosSyncID: " + requestBundle.getPosSyncId());
        // Indicate this is a reversal request, so we don't log multiple times.
        requestBundle.setReversal(true);
        // Goes to Reverse.ashx, so reversals never pass through the SOAP submit path or the error
        // callbacks.
        final HttpURLConnection urlConnection
                = ApiUtils.setupUrlConnectionWithHeaders(requestBundle, "Reverse.ashx",
                mTimeoutMillis);
        ApiUtils.setOptionalTlsSocketFactory(urlConnection, mOptionalTlsSocketFactory);

        // Throw in additional header data if Interac
        if (InteracReversalHelper.isInteracRequest(requestBundle.getRequest())) {
            // Interac reversals also send the formatted original request data in the ExtraVoidData
            // header.
            urlConnection.setRequestProperty("ExtraVoidData",
                    InteracReversalHelper.formatHeaderData(requestBundle.getRequest()));
        }
        // The hook ID is taken before getResponseCode opens the connection, so the hook also sees
        // reversals that fail to connect.
        final String hookId = mHook != null ? mHook.beforeReversal(requestBundle) : null;
        boolean responded = false;
        try {
            final int responseCode = urlConnection.getResponseCode();
            // HTTP 200 or 204 counts as success. 400 throws IllegalArgumentException, 502 throws
            // BadGatewayException carrying the error body, and any other code throws a plain
            // Exception with the body. Callers queue or store the reversal on any of these throws.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                final String responseString = readStream(urlConnection.getInputStream());
                // Set only on the success path, so afterReversal receives false whenever this
                // method throws.
                responded = true;
                mLog.i("Reversal success for PosSyncID: " + requestBundle.getPosSyncId() + ". " + responseString);
                return; // Nothing to return
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IllegalArgumentException("Illegal PosSyncID!");
            } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                // Stash our error stream and throw.
                final String errorStream = readStream(urlConnection.getErrorStream());
                throw new BadGatewayException(errorStream);
            } else {
                final String errorStreamString = readStream(urlConnection.getErrorStream());
                mLog.e("Reversal Error for PosSyncID: "
                        + requestBundle.getPosSyncId() + ". " + responseCode + " " + errorStreamString);
                throw new Exception(errorStreamString);
            }
        } finally {
            // Runs on success and on every throw, so the connection is always released and
            // afterReversal always follows a beforeReversal that returned an ID.
            urlConnection.disconnect();
            if (mHook != null && hookId != null) {
                mHook.afterReversal(hookId, responded,
                        requestBundle.getPosSyncId(), requestBundle.getPosSyncAttemptNum());
            }
        }
    }

    @Override
    public void makeAcknowledgeRequest(final RequestBundle requestBundle)
            throws IOException, URISyntaxException {
        mLog.i("Acknowledge for PosSyncID: " + requestBundle.getPosSyncId());

        // Connection setup sits outside the try, so only it and the TLS step can throw the
        // declared IOException or URISyntaxException. Everything inside is caught and logged.
        final HttpURLConnection urlConnection
                = ApiUtils.setupUrlConnectionWithHeaders(requestBundle, "Acknowledge.ashx",
                mTimeoutMillis);
        ApiUtils.setOptionalTlsSocketFactory(urlConnection, mOptionalTlsSocketFactory);

        try {
            final int responseCode = urlConnection.getResponseCode();
            // Only HTTP 204 counts as success here, unlike reversals, which also accept 200.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                final String responseString = readStream(urlConnection.getInputStream());
                mLog.i("Acknowledge success: " + responseString);
                return; // Nothing to return
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IllegalArgumentException("Illegal PosSyncID!");
            } else {
                final String errorStreamString = readStream(urlConnection.getErrorStream());
                mLog.e("Acknowledge Error: " + responseCode + " " + errorStreamString);
                throw new Exception(errorStreamString);
            }
        } catch (final Exception e) {
            // If we fail.. do nothing. Prevent anything from breaking while we log.
            mLog.i("Error with acknowledge", e);
        } finally {
            urlConnection.disconnect();
        }
    }

    @Override
    public Logger getLogger() {
        return mLog;
    }

    //endregion Internal Api Methods

    //region Traditional methods

    ResponseBundle makeFreewayRequest(final RequestBundle requestBundle)
            throws Exception {
        // Goes to Submit.ashx, the only endpoint that carries the SOAP body. makeRequest, SaF
        // handling, voids and pending Interac voids all send through here.
        final HttpURLConnection urlConnection
                = ApiUtils.setupUrlConnectionWithHeaders(requestBundle, "Submit.ashx",
                mTimeoutMillis);
        ApiUtils.setOptionalTlsSocketFactory(urlConnection, mOptionalTlsSocketFactory);
        try {
            final TransactionResponse response;
            // The body is encoded as UTF-8 bytes first because fixed-length streaming needs the
            // exact byte count before anything is written.
            final byte[] content = mSoapSerializer.serializeSoap(requestBundle.getRequest())
                    .getBytes(StandardCharsets.UTF_8);
            urlConnection.setFixedLengthStreamingMode(content.length);
            urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The SOAPAction value is sent wrapped in literal double quotes.
            urlConnection.setRequestProperty("SOAPAction", "\"http://freeway.valrefen.com/Submit\"");
            response = getResponse(urlConnection, content);
            // Acknowledgement is requested only for an ACCEPT with reason code 100. It is handed
            // to the FASTA service along with this instance, which provides
            // makeAcknowledgeRequest.
            if (requiresAcknowledgeCall(response)) {
                mFastaService.runAcknowledgement(this, requestBundle);
            }
            // Failure is judged from the decision string alone. A non-failure decision gives a
            // plain bundle even when it is not ACCEPT.
            if (FreewayErrorType.isFailure(response.decision())) {
                return ResponseBundle.createFailureBundle(response);
            } else {
                return new ResponseBundle(response);
            }
        } catch (final Exception e) {
            try {
                // HttpURLConnection's getInputStream throws on 4xx and 5xx statuses, so HTTP
                // errors arrive in this catch. The status code is then read back to sort them.
                final int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                    mLog.w("Received a 409 from FASTA");
                    // 409 and 410 return plain bundles rather than failure bundles, each built
                    // from a fixed factory response.
                    return new ResponseBundle(TransactionResponse.createFastaTransactionFailureResponse());
                } else if (responseCode == HttpURLConnection.HTTP_GONE) {
                    mLog.e("Received a 410 from FASTA, REJECT and mark as complete in SaF.");
                    return new ResponseBundle(TransactionResponse.createFastaSafeguardResponse());
                } else {
                    mLog.e("HTTP Error: " + responseCode + " - " + e.getMessage());
                }
            } catch (final Exception ignored) {
            }
            mLog.e("Failed to make request FreeWay Api request!", e);
            // Only UnknownHostException maps to UNKNOWN_HOST. Every other failure, serialization
            // errors and other HTTP codes included, is reported as TIMEOUT.
            return new ResponseBundle(e instanceof UnknownHostException ?
                    FreewayErrorType.UNKNOWN_HOST : FreewayErrorType.TIMEOUT);

        }
    }

    private FailureActionBundle generateFailureAction(final RequestBundle requestBundle,
                                                      final FreewayErrorCallbacks callbacks,
                                                      final FreewayErrorType errorType) {
        FailureAction action;
        // Built fresh for each decision so the callbacks see the current offline configuration,
        // SaF counts and offline total.
        final FailureActionHandler handler = new FailureActionHandlerImpl(requestBundle,
                mStoreAndForward.getOfflineConfig(),
                mStoreAndForward.getSafMetadata(), mLog,
                mStoreAndForward.getSafRecordCounts(),
                mStoreAndForward.getOfflineTransactionAmount());
        try {
            // Exceptions thrown by the caller's callbacks are contained here, so a faulty callback
            // cannot abort the transaction flow.
            action = callbacks.requiresAction(errorType, handler);
        } catch (final Exception e) {
            mLog.e("Error on FreewayErrorCallbacks.requiresAction(): " + e.getMessage(), e);
            action = null;
        }
        final FailureActionBundle bundle;
        // A null action, whether returned or caused by an exception, defaults to ABORT_ACTION. The
        // offline message is read after the callback has run.
        if (action != null) {
            bundle = new FailureActionBundle(action, handler.getOfflineMessage());
        } else {
            mLog.e("No valid failure action set - defaulting to ABORT_ACTION!");
            bundle = new FailureActionBundle(FailureAction.ABORT_ACTION, handler.getOfflineMessage());
        }
        return bundle;
    }

    private void afterResponseHook(final String hookId, final TransactionResponse response) {
        // Needs both a hook and a non-null ID from beforeRequest. If the hook returned no ID,
        // afterResponse is skipped.
        if (mHook != null && hookId != null) {
            mHook.afterResponse(hookId, response);
            if (response != null) {
                // Tags the response with the hook ID so later processing can link it to the hook's
                // record of the request.
                response.setApiHookGeneratedId(hookId);
            }
        }
    }

    @Override
    public void finalizeTransaction(final RequestBundle requestBundle,
                                    final TransactionResponse response)
            throws Exception {
        // Stores for later execution only when the response carries SaF data. Online responses and
        // null responses are ignored.
        if (mStoreAndForward != null && response != null && response.safData != null) {
            mStoreAndForward.storeForExecution(requestBundle, response);
        }
    }

    @Override
    public VoidRequestHelperResponse voidIncompleteTransaction(final RequestBundle imsRequest,
                                                               final TransactionResponse imsResponse,
                                                               final boolean shouldStoreForExecution,
                                                               final VoidServiceReason reason,
                                                               final String chipData) {
        // Every exit from this method reports whether a void was required. The final none(...)
        // carries this flag when no void was completed.
        final boolean requestRequiresVoid = ReversalUtils.requiresVoidReversal(imsRequest.getRequest(), imsResponse);
        if (requestRequiresVoid) {
            // Transactions that were only ever approved offline are never voided online. The SaF
            // record is reversed instead, and only if its SaF data asks for that.
            if (OfflineUtils.isSafRequestId(imsResponse.requestId())) {
                final SafStorageData safData = imsResponse.safData;
                if (safData != null && safData.requiresReversalOnFailure()) {
                    try {
                        // Attempt to reverse now if we can.
                        makeReversalRequest(imsRequest);
                        return VoidRequestHelperResponse.reversal(VoidResponseType.ONLINE);
                    } catch (final Exception e) {
                        // Failed, make our reversal be SaF'd so it can attempt again later.
                        try {
                            mStoreAndForward.storeReversalForExecution(imsRequest);
                            return VoidRequestHelperResponse.reversal(VoidResponseType.OFFLINE);
                        } catch (final Exception caught) {
                            getLogger().e("Failed to SAF failed reversal!", caught);
                            return VoidRequestHelperResponse.none(true);
                        }
                    }
                } else {
                    return VoidRequestHelperResponse.none(false);
                }
            } else {
                // Builds a void of the original online request ID, copying its config, URL and
                // network data. Chip data is added only when present and non-empty.
                final VoidRequestData voidRequestData = VoidRequestData.builder().reason(reason).build();
                final VoidRequestBuilder voidRequestBuilder = new VoidRequestBuilder()
                        .copyConfigAndUrlData(imsRequest.getRequest(), imsRequest.getUrl())
                        .voidRequest(voidRequestData)
                        .requestId(imsResponse.requestId())
                        .networkData(imsRequest.getRequest().networkData());
                if (chipData != null && !chipData.isEmpty()) {
                    voidRequestBuilder.chipData(chipData);
                }
                final TransactionRequest voidRequest = voidRequestBuilder.build();

                // For a chip decline, a void without POS data is only warned about and is still
                // sent.
                if (voidRequest.voidService().reason == VoidServiceReason.CHIP_DECLINED && voidRequest.pos() == null) {
                    getLogger().w("Missing chip tag data for chip decline!");
                }

                TransactionResponse response;
                // Submit the void to Freeway and store it if it fails
                final RequestBundle requestBundle = new RequestBundle(imsRequest.getUrl(), voidRequest,
                        new PosSyncId(voidRequest.storeId(), voidRequest.terminalId()));
                try {
                    // Sent directly through makeFreewayRequest, bypassing the SaF checks, the
                    // hooks and the error callbacks.
                    final ResponseBundle responseBundle = makeFreewayRequest(requestBundle);
                    response = responseBundle.getResponse();
                    // Storing happens only when the send reported an error type and the caller
                    // asked for storage. Interac voids are not stored in SaF; they become the
                    // pending Interac void that makeRequest retries before the next transaction.
                    if (responseBundle.getFreewayErrorType() != null && shouldStoreForExecution) {
                        // The void failed, serialize if the caller wants us to
                        if (InteracReversalHelper.isInteracRequest(imsRequest.getRequest())) {
                            getLogger().w("Failed to void previous transaction. Will re-attempt before next transaction.");
                            pendingInteracVoid = requestBundle;
                            return VoidRequestHelperResponse.pending();
                        }
                        if (response == null) {
                            // A failed send can leave no response, so an offline response is made
                            // to give the SaF record something to store.
                            response = mStoreAndForward.createOfflineResponse(requestBundle, null, false);
                        }
                        mStoreAndForward.storeForExecution(requestBundle, response);
                        getLogger().i("Failed to void previous transaction. Added to SaF for later replay.");
                        return VoidRequestHelperResponse.voided(response);
                    } else {
                        // Covers successful voids and failed ones the caller did not want stored.
                        // A missing response becomes an offline decline.
                        if (response == null) {
                            response = TransactionResponse.createOfflineDeclineResponse();
                        }
                        mLog.d(mScrubbingSerializer.serialize(response));
                        return VoidRequestHelperResponse.voided(response);
                    }
                } catch (final Exception e) {
                    // Exceptions from building, sending or storing the void fall through to
                    // none(true), because requestRequiresVoid is true on this path.
                    e.printStackTrace();
                }
            }
        }
        return VoidRequestHelperResponse.none(requestRequiresVoid);
    }

    private RequestBundle updateOrderRequestIdIfNotNull(final RequestBundle original,
                                                        final String newOrderRequestId) {
        // Replacing the ID builds a new bundle with the same URL, POS sync ID, attempt number and
        // reversal flag. For example, a SaF ID swapped for a real ID keeps attempt 2 as attempt 2.
        // A null ID returns the original bundle untouched.
        if (newOrderRequestId != null) {
            final TransactionRequest request = original.getRequest()
                    .toBuilder()
                    .orderRequestId(newOrderRequestId)
                    .build();
            return new RequestBundle(original.getUrl(),
                    request,
                    original.getPosSyncId(),
                    original.getPosSyncAttemptNum(),
                    original.isReversal());
        }
        return original;
    }
    //endregion Traditional methods

    //region SaF Methods

    private ResponseBundle handleSafRequest(final RequestBundle requestBundle)
            throws Exception {
        // A SaF void takes priority. Only non-voids, and voids whose SaF code no case handles, go
        // on to the replay lookup.
        final ResponseBundle safVoidBundle = handleSafVoid(requestBundle);
        if (safVoidBundle != null) {
            return safVoidBundle;
        } else {
            // Checks whether the referenced SaF record has already been replayed, so a follow-on
            // request can use the real request ID.
            if (requestBundle.getRequest().orderRequestId() != null) {
                mLog.i("Follow-on dealing with a SaF record that may NOT have been replayed: "
                        + requestBundle.getRequest().orderRequestId());
                // Attempt a lookup against SaF. This will let us know if the transaction was
                // replayed or not.
                final BundledSafResponse bundledSafResponse
                        = mStoreAndForward.getOfflineStore().messageInSaf(requestBundle.getRequest().orderRequestId());
                // Only follow on with the real request ID once the record has been replayed.
                if (shouldReplayThisRecord(bundledSafResponse)) {
                    mLog.i(String.format("Updating follow-on from  SaF orderRequestID: %s, " +
                            "to real orderRequestID: %s", requestBundle.getRequest().orderRequestId(),
                            bundledSafResponse.getRealRequestId()));
                    // Sent online under the real request ID obtained from the replay.
                    return makeFreewayRequest(updateOrderRequestIdIfNotNull(requestBundle, bundledSafResponse.getRealRequestId()));
                }
            }
            // At this point NO SaF matter was handled. Check whether the request should be stored in SaF.
            if (OfflineUtils.shouldSaveOffline(requestBundle.getRequest(),
                    mStoreAndForward.getOfflineConfig(),
                    mStoreAndForward.getSafMetadata(),
                    mStoreAndForward.getSafRecordCounts(),
                    mStoreAndForward.getOfflineTransactionAmount(),
                    mLog).shouldSaveOffline()) {
                // No SaF matter, but we're still deferring the request.
                mLog.i("Follow-on dealing with a SaF record");
                // Stored as a new offline record with no void data and no reversal flag.
                return new ResponseBundle(mStoreAndForward.createOfflineResponse(requestBundle, null, false));
            } else {
                mLog.i("Attempting to replay online");
                // No SaF matter, and not stored offline, so attempt it online.
                return makeFreewayRequest(requestBundle);
            }
        }
    }

    /**
     * Handles void requests that need to be checked against the offline store.
     * {@link com.valrefen.network.freeway.models.VoidRequestData}
     * Returns a {@link com.valrefen.network.freeway.ResponseBundle} that represents
     * the outcome of the storeAndForward operation. Returns null if no void is required
     * to be handled.
     *
     * @param requestBundle wrapper for the transaction request
     * @return the outcome of the void, or null if the request is not a void
     * @throws Exception from the offline store or the request.
     */

    private ResponseBundle handleSafVoid(final RequestBundle requestBundle) throws Exception {
        // Attempt to deal with a void request at the SaF level.
        ResponseBundle response = null;
        // Non-void requests skip the switch and return null.
        if (requestBundle.getRequest().voidService() != null) {
            // This is a void, run through the prepareVoid logic to see if we have reason to substitute
            final OfflineVoidResponse offlineVoidResponse =
                    mStoreAndForward.getOfflineStore().prepareVoid(requestBundle.getRequest().orderRequestId());
            // Each handled SaF code produces a bundle. Any other code leaves the result null, and
            // the caller treats that as "not handled".
            switch (offlineVoidResponse.getSafErrorCode()) {
                case NO_ERROR:
                case SAF_ERROR_REQUEST_NOT_FOUND:
                    // These cases indicate the requestId is no substantial issue at the SAF Offline store level.
                    // UPDATE THE REQUESTID and replay.
                    response = makeFreewayRequest(updateOrderRequestIdIfNotNull(requestBundle, offlineVoidResponse.getLocalRequestId() != null ?
                            offlineVoidResponse.getLocalRequestId().getRequestId() : null));
                    // The SaF outcome is attached so that an offline approval chosen later can
                    // record which local request was voided.
                    response.setOfflineVoidResponse(offlineVoidResponse);
                    break;
                case SAF_ERROR_REQUEST_PENDING:
                    // The original request is still pending in the SaF queue, so store the void for later replay.
                    mLog.i("Request to void is in offline store in pending status. Store the void to be replayed later. " + requestBundle.getRequest().orderRequestId());
                    // The void is stored offline along with the SaF void data, so it can be
                    // replayed after the original record.
                    response = new ResponseBundle(mStoreAndForward.createOfflineResponse(requestBundle, offlineVoidResponse, false));
                    break;
                case SAF_ERROR_REQUEST_NOT_VOIDABLE:
                    // This is case where the original request cannot be voided. The response will be REJECT.
                    mLog.i("Offline store said this request can't be voided. " + requestBundle.getRequest().orderRequestId());
                    // Answered locally with a REJECT and reason code 246 under a new offline
                    // request ID. Nothing is sent online.
                    response = new ResponseBundle(TransactionResponse.builder()
                            .decision("REJECT")
                            .reasonCode(Integer.valueOf(246))
                            .requestId(OfflineUtils.createOfflineRequestId())
                            .build());
                    break;
                case SAF_ERROR_REQUEST_VOIDED:
                    // In this case we know that the request was voided previously.
                    // No reversal is sent when the local request ID is a real request ID.
                    mLog.i("The request is voided. " + requestBundle.getRequest().orderRequestId());
                    final LocalRequestId localRequestId = offlineVoidResponse.getLocalRequestId();
                    // A reversal is sent unless the local ID is of type SAFRIT_REAL. The reversal
                    // bundle uses the SaF record's POS sync ID, the attempt number plus one, and
                    // the reversal flag set.
                    if (localRequestId == null || !localRequestId.getType().equals(RequestIdType.SAFRIT_REAL)) {
                        final RequestBundle requestWithReason = new RequestBundle(requestBundle.getUrl(), requestBundle.getRequest(), offlineVoidResponse.getPosSyncId(), requestBundle.getPosSyncAttemptNum() + 1, true);
                        try {
                            makeReversalRequest(requestWithReason);
                        } catch (final Exception e) {
                            // If the online reversal fails, it is stored in SaF instead of going
                            // on the reversal queue used by reverseIfRequired.
                            mStoreAndForward.storeReversalForExecution(requestWithReason);
                        }
                    }
                    // Create an intermediary response to send back to POS. This void was already performed.
                    final VoidResponseData voidResponseData = VoidResponseData.builder()
                            .reasonCode(FreewayConstants.OFFLINE_ACCEPT_REASON_CODE)
                            .prevRequestID(offlineVoidResponse.getPrevRequestId())
                            .build();
                    // Returns a local ACCEPT with the offline accept reason code and the previous
                    // request ID, because the void has already taken effect.
                    response = new ResponseBundle(TransactionResponse.builder()
                            .decision("ACCEPT")
                            .reasonCode(FreewayConstants.OFFLINE_ACCEPT_REASON_CODE)
                            .voidResponseData(voidResponseData)
                            .requestId(OfflineUtils.createOfflineRequestId())
                            .build());

                    break;
            }
        }
        // Null when the request is not a void or no SaF case applied.
        return response;
    }

    private boolean shouldReplayThisRecord(final BundledSafResponse bundledSafResponse) {
        // If the response has a real request ID, AND the offline error code is NOT an error, AND the message is NOT still in SaF, then check Freeway
        return bundledSafResponse.getRealRequestId() != null &&
                bundledSafResponse.getSafErrorCode() == SafErrorCode.NO_ERROR &&
                !bundledSafResponse.isMessageInSaf();
    }

    //endregion SaF Methods

    //region Internal methods

    private TransactionResponse getResponse(final HttpURLConnection urlConnection,
                                            final byte[] content) throws Exception {
        try {
            // Writing the body before calling getInputStream is what sends the request. The stream
            // is closed before the response is read.
            final OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(content);
            out.close();
            final String responseString = readStream(urlConnection.getInputStream());
            // Run the response string through the serializer to make it into an object.
            return mSoapSerializer.deserializeSoap(TransactionResponse.class, responseString);
        } finally {
            // The connection is disconnected even when writing, reading or parsing throws.
            // makeFreewayRequest still asks it for the status code afterwards.
            urlConnection.disconnect();
        }
    }

    private String readStream(final InputStream inputStream) throws IOException {
        // Try-with-resources closes the wrapped stream after the whole body has been read into a
        // string.
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            return IoUtil.toString(bufferedInputStream);
        }
    }


    private boolean requiresAcknowledgeCall(final TransactionResponse response) {
        final String decision = response.decision();
        // Comparison ignores case, and a null decision or a null reason code returns false. For
        // example, "accept" with 100 gives true, and ACCEPT with 101 gives false.
        final boolean isAccept = decision != null && decision.equalsIgnoreCase("ACCEPT");
        final Integer reasonCode = response.reasonCode();
        final boolean isReasonCode100 = reasonCode != null && reasonCode.equals(100);
        return isAccept && isReasonCode100;
    }

    private void scrubPinData(final RequestBundle requestBundle) {
        final CardData cardData = requestBundle.getRequest().card();
        // Each PIN field that is present is masked in place through replaceRawWithMasked, which
        // changes the request object the caller still holds.
        if (cardData != null) {
            if (cardData.pinKsn() != null) {
                cardData.pinKsn().replaceRawWithMasked();
            }
            if (cardData.pinBlock() != null) {
                cardData.pinBlock().replaceRawWithMasked();
            }
        }
    }

    private void logRequest(final RequestBundle request) {
        final StringBuilder sb = new StringBuilder("Starting request for PosSyncID: ");
        sb.append(request.getPosSyncId());
        sb.append('\n');
        // Reversal bundles log only the ABORT marker and return before any request details are
        // read.
        if (request.isReversal()) {
            sb.append("ABORT").append('\n');
            mLog.i(sb.toString());
            return;
        }
        if (request.getRequest().orderRequestId() != null) {
            if (OfflineUtils.isSafRequestId(request.getRequest().orderRequestId())) {
                sb.append("SaF RequestID");
                sb.append('\n');
            } else {
                sb.append("Online RequestID");
                sb.append('\n');
            }
        }
        // Only the first matching service type is logged. Auth plus capture logs SALE, auth alone
        // logs AUTH, and then capture, credit and void are checked in that order, each with the
        // order request ID.
        if (request.getRequest().ccAuthService() != null) {
            if (request.getRequest().ccCaptureService() != null) {
                sb.append("SALE");
                sb.append('\n');
            } else {
                sb.append("AUTH");
                sb.append('\n');
            }
        } else if (request.getRequest().ccCaptureService() != null) {
            sb.append("CAPTURE: ").append(request.getRequest().orderRequestId());
            sb.append('\n');
        } else if (request.getRequest().ccCreditService() != null) {
            sb.append("REFUND: ").append(request.getRequest().orderRequestId());
            sb.append('\n');
        } else if (request.getRequest().voidService() != null) {
            sb.append("VOID: ").append(request.getRequest().orderRequestId());
            sb.append('\n');
        }
        mLog.i(sb.toString());
    }

    //endregion Internal methods
}
