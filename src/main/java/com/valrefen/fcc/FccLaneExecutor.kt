/*
 * Runs operations on a single payment lane: Freeway transaction requests, raw card reads,
 * signature capture, display and print requests, and PAL (POI Application Loader) updates.
 * Operations that need the lane to themselves claim it by storing a fresh UUID in id through
 * lockIdIfNotBusy, and cleanupTransactionData releases it. Wrapper callbacks call that cleanup
 * after forwarding the final result, so the caller's callbacks never clear id themselves. run
 * validates the request and then either reads the card through a PaymentEventListener attached to
 * the driver, or sends the request straight to Freeway on executorService. PAL updates keep
 * pendingPalCommands, palUpdateCallbacks, laneStatusListener and openAfterPalReboot on the
 * executor, and the PAL cleanup closure and continueUpdate read them from there.
 */
package com.valrefen.fcc

import android.content.Context
import android.net.Uri
import androidx.annotation.VisibleForTesting
import com.valrefen.fcc.pal.PalFileHelper
import com.valrefen.fcc.pal.engine.PalEngine
import com.valrefen.fcc.pal.engine.PalEngineCallbacks
import com.valrefen.fcc.pal.engine.PalEngineState
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse
import com.valrefen.fcc.pal.engine.PalUpdateOperationFailedException
import com.valrefen.fcc.pal.parser.PalManifestParser
import com.valrefen.fcc.pal.parser.PalManifestVariantAndVersion
import com.valrefen.fcc.printer.PrinterCallback
import com.valrefen.fcc.receipt.ReceiptResponseFormatter
import com.valrefen.fcc.receipt.ReceiptUtil
import com.valrefen.fcc.sigcap.SigCapCallback
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.FreewayDateUtil
import com.valrefen.network.freeway.OfflineUtils
import com.valrefen.network.freeway.PosSyncId
import com.valrefen.network.freeway.RequestBundle
import com.valrefen.network.freeway.ScrubbingSerializer
import com.valrefen.network.freeway.SecretStringAccessor
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.builders.FollowupRequestBuilder
import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks
import com.valrefen.network.freeway.callbacks.SafFreewayErrorCallbacks
import com.valrefen.network.freeway.interfaces.FreewayApi
import com.valrefen.network.freeway.interfaces.InternalApi
import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.AuthType
import com.valrefen.network.freeway.models.CardType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosData
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.network.freeway.models.YesNoParam
import com.valrefen.poilib.AbstractLaneManager
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.GiftCardTransactionType
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.LaneStatusListener
import com.valrefen.poilib.LineDisplayRequest
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiDeviceDisplayCallbacks
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceInternalDisplayData
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.SigCapRequest
import com.valrefen.poilib.aidselection.PoiAidSelectionFactory
import com.valrefen.poilib.keys.KeyData
import com.valrefen.poilib.printer.PoiPrinterFactory
import com.valrefen.poilib.sigcap.PoiSigCapFactory
import com.valrefen.poilib.sigcap.SigCapResponse
import java.io.Closeable
import java.math.BigDecimal
import java.net.URL
import java.util.Date
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ExecutorService

private const val RAM_DRIVER_NAME = "RAM"

/**
 * Constructing an executor attaches a progress listener to the lane's driver. Each progress
 * message is forwarded with this lane's id to fccConfigHolder.progressListener, which is read when
 * the message arrives, so a listener set later still receives messages and a null one drops them.
 */
@Suppress("unused")
internal class FccLaneExecutor(
    internal val lane: FccLane,
    internal val logger: Logger,
    internal val api: FreewayApi,
    private val scrubbingSerializer: ScrubbingSerializer,
    internal val fccConfigHolder: FccConfigHolder,
    internal val executorService: ExecutorService
): Closeable {
    /**
     * Built in init from the driver's underlying device. run passes every request through
     * updateRequest before claiming the lane.
     */
    private val versionHelper: VersionHelper
    /**
     * One-shot flag. runNextTransactionViaSaf sets it, and the next Freeway call made by
     * executeFreewayApiCall clears it and sends that request through makeSafRequest instead of
     * makeRequest.
     */
    private var forceSaf: Boolean = false

    /**
     * success is false only when the API call threw, and res is then null. success can also be
     * true with a null res, which executeDirectToFreeway reports as FREEWAY_FAILURE.
     */
    class ApiCallCompleteEvent(val success: Boolean, val res: TransactionResponse? = null)

    /**
     * Guards only the check-and-set in lockIdIfNotBusy. The other reads and writes of id happen
     * outside it.
     */
    private val lock = Any()
    /**
     * Non-null while the lane is busy, and it is the request id returned to callers and placed in
     * responses. It is cleared by cleanupTransactionData, by the finally block of
     * runDisplayRequest, and by the unlock function built in lockForAma.
     */
    internal var id: UUID? = null

    private val poiDeviceProgressListener: PoiDeviceProgressListener
    val laneId: Int
        get() = lane.laneId

    init {
        versionHelper = VersionHelper(lane.driver.underlyingDevice, logger)

        poiDeviceProgressListener = object : PoiDeviceProgressListener {
            override fun onProgressMessage(message: PoiDeviceProgressMessage) {
                fccConfigHolder.progressListener?.onProgress(laneId, message)
            }
        }

        lane.driver.attachProgressListener(poiDeviceProgressListener)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun run(request: TransactionRequest, url: URL, callbacks: FccCallbacks, appSysId: String?, cardReadOptions: CardReadOptions? = null): UUID {
        versionHelper.updateRequest(request, appSysId)
        lockIdIfNotBusy()
        val reqId = id!!

        val requestBundle = try {
            val bundle = createRequestBundle(request, url, reqId)
            checkRequiredFields(request)
            bundle
        } catch (e: IllegalArgumentException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(e.message!!, e, FccDecision.ERROR, FccErrorCodes.INVALID_REQUEST)
        }

        // Register the AID selection callback before starting
        val aidSelectionCallback = callbacks.aidSelectionCallback
        // If the driver cannot provide AID selection, the lane is released and the caller gets
        // POS_AID_SELECTION_NOT_SUPPORTED before any card read starts.
        if (aidSelectionCallback != null) {
            try {
                PoiAidSelectionFactory.from(lane.driver).registerAidSelectionCallback(aidSelectionCallback)
            } catch (e: PoiLibFailureException) {
                cleanupTransactionData()
                throw FccLaneOperationFailedException(e.message!!, e, FccDecision.ERROR, ErrorCodes.POS_AID_SELECTION_NOT_SUPPORTED)
            }
        }

        try {
            // Only the wrapped callbacks go on to start. On success the wrapper finalizes the
            // transaction, releases the lane and may queue a followup; on failure it releases the
            // lane.
            start(requestBundle, wrapCallbacksForCleanup(callbacks), cardReadOptions)
        } catch (e: PoiLibFailureException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(e.message!!, e, FccDecision.ERROR, e.errorCode)
        }
        // Returns as soon as the request has started. The result arrives later through the
        // response callback.
        return reqId
    }

    /**
     * Claims the lane and passes AmaLock the lock id, the driver, a function that installs a lane
     * listener through laneManager, and an unlock function. Unlock throws IllegalArgumentException
     * if id no longer equals the lock id. If the lane is not open, unlock returns false and the
     * lane stays claimed. Otherwise it removes the lane listener, clears id and returns true.
     */
    fun lockForAma(laneManager: AbstractLaneManager<Int>): AmaLock {
        val activeLock = lockIdIfNotBusy()
        return AmaLock(
            activeLock,
            lane.driver,
            { laneManager.setLaneListener(lane.laneId, true, it)},
            {
                require (activeLock == id) { "Can't unlock; lock ID doesn't match." }
                if (!lane.isOpen) {
                    false
                } else {
                    laneManager.removeLaneListener((lane.laneId))
                    id = null
                    true
                }
            }
        )
    }

    /**
     * Only sets the flag. It applies to whichever executeFreewayApiCall task runs next, including
     * a followup.
     */
    internal fun runNextTransactionViaSaf() {
        forceSaf = true
    }

    /**
     * Claims the lane on the calling thread and runs startPalUpdate on executorService, so the id
     * is returned before the manifest is parsed. Any later failure reaches the caller only through
     * callbacks.onFailure.
     */
    fun runUpdate(
        palManifestFile: Uri,
        laneManager: AbstractLaneManager<Int>?,
        context: Context,
        callbacks: PalUpdateCallbacks,
        kernelLaneStatusListener: KernelLaneStatusListener): UUID {
            val activeLock = lockIdIfNotBusy()

            executorService.submit(Runnable {
                startPalUpdate(
                    id!!,
                    palManifestFile,
                    laneManager,
                    context,
                    callbacks,
                    kernelLaneStatusListener
                )
            })

            return activeLock
    }

    /**
     * Set by startPalUpdate and continueUpdate. It is used to swap the PAL status listener
     * registered for this lane and to remove it in cleanupPalTransactionData.
     */
    internal var laneStatusListener: KernelLaneStatusListener? = null

    /**
     * Resumes a PAL update from saved engine state and runs its next command on the calling
     * thread. It records the saved commands, callbacks and reopen flag on the executor so the
     * cleanup closure and waitForResult can use them. All of this happens only when laneManager is
     * non-null.
     */
    fun continueUpdate(pendingCommands: PalEngineState,
                       openAfterUpdate: Boolean,
                       laneManager: AbstractLaneManager<Int>?,
                       context: Context,
                       callbacks: PalUpdateCallbacks?,
                       kernelLaneStatusListener: KernelLaneStatusListener): UUID {
        val activeLock = lockIdIfNotBusy()

        laneManager?.let {
            val poiDevice = laneManager.getLane(lane.laneId)
            this.laneStatusListener = kernelLaneStatusListener
            this.pendingPalCommands  = pendingCommands
            this.palUpdateCallbacks = callbacks
            openAfterPalReboot = openAfterUpdate

            logger.d("Starting PAL Update: ")

            val wrappedCallbacks = wrapPalCallbacksForCleanup(callbacks, laneManager, context)

            try {
                // Copies the id, profile, manifest, command and level from the saved state, but
                // takes the driver from laneManager.getLane for this lane.
                val updateState = PalEngineState(pendingCommands.id,
                    pendingCommands.palProfile,
                    pendingCommands.manifestId,
                    pendingCommands.commandId,
                    pendingCommands.level,
                    poiDevice)

                PalEngine.runNextCommand(updateState, fccConfigHolder.palHistory, wrappedCallbacks, logger)
            } catch (e: Exception) {
                logger.d("PAL Failed: " + e.message)
                val operationFailedException = PalUpdateOperationFailedException("POI Application Loader update failed", e)
                // The failure includes the saved manifestProgress so the caller can see how far
                // the update had got. The PAL working data stored under the saved state's id is
                // then deleted and the lane released without reopening the device.
                wrappedCallbacks.onFailure(PalUpdateFailureResponse(
                    activeLock,
                    operationFailedException,
                    pendingCommands.manifestProgress))
                cleanupPalTransactionData(false, context, pendingCommands.id.toString())}
        }
        return activeLock
    }

    /**
     * Returns null when the device reports no serial number. Otherwise it returns what palHistory
     * holds for that serial, which may also be null.
     */
    fun getManifestVersions(): HashMap<String, PalManifestVariantAndVersion>? {
        val serialNumber = lane.driver.underlyingDevice.properties.serialNumber
        serialNumber?.let {
            val manifestVersionMap: HashMap<String, PalManifestVariantAndVersion>? =
                fccConfigHolder.palHistory.getCurrentVersionsForDevice(it)
            return manifestVersionMap
        }
        return null
    }

    /**
     * The check and the claim happen under lock, so two callers cannot both claim an idle lane. If
     * any id is held it throws DEVICE_BUSY with decision FAILURE and names the holding id;
     * otherwise it returns the new id.
     */
    private fun lockIdIfNotBusy(): UUID = synchronized(lock) {
        val currentId = id

        if (currentId != null) {
            throw FccLaneOperationFailedException(
                "Lane is busy with req: $currentId",
                decision = FccDecision.FAILURE,
                errorCode = ErrorCodes.DEVICE_BUSY
            )
        }

        val newId = UUID.randomUUID()
        id = newId
        newId
    }

    /**
     * The current time is written into pos.paymentDate first, creating PosData if the request has
     * none, so both the device path and the direct path send it. FccReceiptData later parses this
     * value for transactionDate.
     */
    private fun start(requestBundle: RequestBundle, callbacks: FccCallbacks, options: CardReadOptions?) {
        val paymentDate = FreewayDateUtil.formatDateToIso(Date())
        logger.i( "Handling request with ID: $id. $paymentDate")
        val posBuilder = requestBundle.request.pos()?.toBuilder() ?: PosData.builder()
        requestBundle.request.setPos(posBuilder.paymentDate(paymentDate).build())

        // If the request requires device interaction, read card from device and execute request
        // Requires CC Service
        if (requiresDeviceInteraction(requestBundle)) {
            logger.d("Request requires device interaction. Setting up the transaction...")

            // validate purchase totals
            val baseAmount = requestBundle.request.purchaseTotals()?.chargeAmount()
            // A zero amount passes and a missing or negative amount fails. Only gift-card requests
            // that requiresAmount exempts skip this check.
            if (requiresAmount(requestBundle) &&
                (baseAmount == null || baseAmount < BigDecimal.ZERO))
            {
                cleanupTransactionData()
                throw FccLaneOperationFailedException(
                    "Invalid purchaseTotals chargeAmount.",
                    null,
                    FccDecision.ERROR,
                    FccErrorCodes.INVALID_REQUEST)
            }

            // Validate combination it would convert into
            val transType = try {
                getPaymentTransType(requestBundle.request)
            } catch (e: IllegalArgumentException) {
                cleanupTransactionData()
                throw FccLaneOperationFailedException(
                    "Invalid combination of service requests.",
                    null,
                    FccDecision.ERROR,
                    FccErrorCodes.INVALID_REQUEST)
            }

            if (isInvalidTokenRequest(requestBundle.request)) {
                cleanupTransactionData()
                throw FccLaneOperationFailedException(
                    "Token creation request must be done with an auth, refund, or capture!",
                    null,
                    FccDecision.ERROR,
                    FccErrorCodes.INVALID_REQUEST)
            }

            // The listener receives this executor, the bundle and the wrapped callbacks. It is
            // attached before the payment options are built and before start, so it is in place
            // for the first device event.
            val listener = PaymentEventListener(
                logger,
                lane.driver,
                api,
                requestBundle,
                callbacks,
                this@FccLaneExecutor,
                fccConfigHolder)

            lane.driver.attachEventListener(listener, true)
            // When the caller passed CardReadOptions, this call may change that same object
            // through setForcedReader.
            val data = generatePaymentDataForRequest(requestBundle.request, transType, options)

            listener.start(data)
        } else {
            logger.d("Request does not require device interaction. Communicating with Freeway...")

            // If this is a No EntryMode Token request, override values
            val cardType = requestBundle.request.card()?.cardType()
            // cardPresent is set to NO whether or not the request already had PosData; any
            // existing pos fields are kept.
            if (cardType == CardType.TOKEN) {
                requestBundle.request.setPos(
                    requestBundle.request.pos()?.toBuilder()?.cardPresent(YesNoParam.NO)?.build()
                        ?: PosData.builder().cardPresent(YesNoParam.NO).build()
                )
            }

            // The call is asynchronous, so start returns before Freeway answers.
            executeDirectToFreeway(requestBundle, callbacks)
        }
    }

    @VisibleForTesting
    internal fun checkRequiredFields(req: TransactionRequest) {
        //required fields

        if (req.esKey()?.valueIsNullOrEmpty() ?: true)
            throw IllegalArgumentException("Cannot have a null or empty ESKey value!")

        if (req.storeId()?.valueIsNullOrEmpty() ?: true)
            throw IllegalArgumentException("Cannot have a null or empty storeId value!")

        if (req.terminalId()?.valueIsNullOrEmpty() ?: true)
            throw IllegalArgumentException("Cannot have a null or empty terminalId value!")

        if (req.invoiceHeader()?.invoiceNumber().isNullOrEmpty())
            throw IllegalArgumentException("Cannot have a null or empty invoiceHeader.invoiceNumber value!")

        if (req.clientMetaData()?.applicationVersion().isNullOrEmpty())
            throw IllegalArgumentException("Cannot have a null or empty clientMetaData.applicationVersion value!")

        req.clientMetaData?.let {
            if (it.sellingSystemName.isNullOrEmpty()) {
                logger.w("FreewayConfig.clientSellingSystem is now a required field for certification. Please Update.")
            }
            if (it.sellingSystemVersion.isNullOrEmpty()) {
                logger.w("FreewayConfig.clientSellingSystemVersion is now a required field for certification. Please Update.")
            }
        }
    }

    @VisibleForTesting
    internal fun isInvalidTokenRequest(req: TransactionRequest): Boolean {
        // Illegal to do just a token create with no op
        // must be in combination with an auth, refund, or capture!
        return (
            req.tokenCreateService() != null &&
            req.ccAuthService() == null &&
            req.ccCreditService() == null &&
            req.ccCaptureService() == null
        )
    }

    @VisibleForTesting
    internal fun generatePaymentDataForRequest(
        req: TransactionRequest,
        transType: PaymentTransactionType,
        options: CardReadOptions?): PaymentOptions
    {
        val paymentOptionsBuilder = PaymentOptions.builder()

        val baseAmount = req.purchaseTotals()?.chargeAmount()
        paymentOptionsBuilder.setBaseAmount(baseAmount)
        paymentOptionsBuilder.setTransactionType(transType)

        val cardReadOptions = options ?: CardReadOptions()

        if (isGiftCardTransaction(req)) {
            paymentOptionsBuilder.setForceCardType(PoiCardType.GIFT_CARD)
            // If the request is a gift card transaction, force the card reader to only be able to read swipes gift cards.
            cardReadOptions.setForcedReader(CardReadOptions.ForcedReaderMode.SWIPE)

            // Map the service trans type onto the gift card transaction type.
            paymentOptionsBuilder.setGiftCardTransactionType(
                when {
                    req.ccAuthService()?.transType() == AuthServiceTransType.CASHOUT    -> GiftCardTransactionType.CASHOUT
                    req.ccAuthService()?.transType() == AuthServiceTransType.DEACTIVATE -> GiftCardTransactionType.DEACTIVATE
                    req.ccAuthService()?.transType() == AuthServiceTransType.INQUIRY    -> GiftCardTransactionType.INQUIRY
                    req.ccCreditService()?.transType() == CreditServiceTransType.ACTIVATE     -> GiftCardTransactionType.ACTIVATE
                    req.ccCreditService()?.transType() == CreditServiceTransType.RELOAD       -> GiftCardTransactionType.ACTIVATE
                    else                                                                -> GiftCardTransactionType.UNKNOWN
                }

            )
        }

        req.deviceTransactionProperties()?.let {
            // DCC is requested only when ccAuthService is present. Otherwise a warning is logged
            // and attemptDcc keeps the builder's default.
            if (it.enableDcc()) {
                if (req.ccAuthService() != null) {
                    paymentOptionsBuilder.attemptDcc(true)
                } else {
                    logger.w("Ignoring DCC flag since it was set on an invalid request. " +
                        "DCC is only available for authorizations and captures for card present transactions.")
                }
            }

            // Passed through as given whenever deviceTransactionProperties is present.
            paymentOptionsBuilder.allowPosToHandleUnencryptedData(it.allowPosToHandleUnencryptedData())



            if (it.forceManualEntry()) {
                if (lane.driver.underlyingDevice.features.supportsManualEntry()) {
                    cardReadOptions.setForcedReader(CardReadOptions.ForcedReaderMode.MANUAL_ENTRY)
                } else {
                    logger.w("Ignoring force manual entry flag since the POI device does not support it!")
                }
            }
        }

        paymentOptionsBuilder.setBinMap(fccConfigHolder.binMap)

        paymentOptionsBuilder.setCardReadOptions(cardReadOptions)

        return paymentOptionsBuilder.build()
    }

    @VisibleForTesting
    internal fun requiresAmount(requestBundle: RequestBundle): Boolean {
        val req = requestBundle.request
        val reloadOrOrderLookup =
            (req.ccCreditService()?.transType() == CreditServiceTransType.RELOAD) ||
                    (req.ccCreditService() != null && req.ccCreditService()?.transType() == null) ||
                    (req.ccAuthService() != null && req.ccCaptureService() != null &&
                            req.ccAuthService()?.transType() == null)

        if (isGiftCardTransaction(req) && !reloadOrOrderLookup) {
            return false
        }

        return true
    }

    /**
     * Runs on executorService. Any exception, including the one thrown for a null laneManager, is
     * reported through onFailure with the lock id. The PAL data stored under that id is then
     * deleted and the lane released without reopening.
     */
    private fun startPalUpdate(
        activeLock: UUID,
        uri: Uri,
        laneManager: AbstractLaneManager<Int>?,
        context: Context,
        wrappedCallbacks: PalUpdateCallbacks,
        deviceUpdateListener: KernelLaneStatusListener
    ) {

        logger.d("Starting POI Application Loader (PAL) Service...")

        try {
            if (laneManager == null)
                throw NullPointerException("The POI lane manager must be initialized")

            laneStatusListener = deviceUpdateListener

            // Any driver state other than CLOSED counts as open. The stored value later decides
            // whether the cleanup closure reopens the device.
            openAfterPalReboot = lane.driver.state != PoiDeviceState.CLOSED

            val poiDevice = laneManager.getLane(lane.laneId)
            val usbProperties = poiDevice.underlyingDevice.properties

            // Without a serial number, a listener is installed that reruns this method once device
            // info arrives, and the method returns without cleanup, so the lane stays claimed in
            // the meantime. The rerun happens on whatever thread delivers the device-info event,
            // and it repeats the serial check.
            if (usbProperties.serialNumber == null ) {
                readDeviceInfo(laneManager) {
                    startPalUpdate(
                        activeLock,
                        uri,
                        laneManager,
                        context,
                        wrappedCallbacks,
                        deviceUpdateListener
                    )
                }
                return
            }

            val updateProperties = poiDevice.underlyingDevice.properties

            // Wrapping also registers defaultPalListener as this lane's PAL status listener.
            val updateCallbacks =
                wrapPalCallbacksForCleanup(wrappedCallbacks, laneManager, context)

            // The same lock id is later turned into a string and passed to
            // PalFileHelper.deleteDirectory during cleanup.
            val updateState = PalManifestParser.parseManifestZip(
                activeLock,
                poiDevice,
                uri,
                updateProperties,
                context,
                logger
            )
            // Stored before the engine starts so the closure's waitForResult can keep manifestId,
            // commandId and level up to date.
            pendingPalCommands = updateState

            // Keeps the caller's PalUpdateCallbacks, not the wrapped engine callbacks.
            this.palUpdateCallbacks = wrappedCallbacks

            PalEngine.startManifest(
                updateState,
                fccConfigHolder.palHistory,
                updateCallbacks,
                logger
            )

        } catch (e: Exception) {
            logger.d("PAL Failed: " + e.message)
            val operationFailedException =
                PalUpdateOperationFailedException("POI Application Loader update failed", e)
            wrappedCallbacks.onFailure(PalUpdateFailureResponse(activeLock, operationFailedException))
            cleanupPalTransactionData(false, context, activeLock.toString())
        }
    }

    /**
     * The completion block runs on the executorService thread. A failed call gives
     * FAILED_FREEWAY_COMMUNICATION with decision FAILURE. A successful call with no response gives
     * FREEWAY_FAILURE. A parsed decision of ACCEPT calls onSuccess. Any other decision calls
     * onFailure with that decision and the response's reason code, falling back to INTERNAL_ERROR.
     */
    private fun executeDirectToFreeway(requestBundle: RequestBundle, callbacks: FccCallbacks) {
        executeFreewayApiCall(
            requestBundle,
            api,
            callbacks.getReversalCallbackOrDefault()
        ) { event ->
            val res = event.res
            // Built before the outcome is checked, so every callback, failures included, carries
            // the request bundle, any response and the card-not-present receipt formatter when one
            // applies.
            val fccFinalResult: FccResult = FccResult(
                req = requestBundle,
                res = res,
                receipt = getCardNotPresentReceiptFormatter(requestBundle, event))

            if (event.success) {
                if (event.res == null) {
                    callbacks.responseCallback.onFailure(
                        FccFailureResponse(
                            id = id!!,
                            exception = FccLaneOperationFailedException(
                                "Failed to get response.",
                                decision = FccDecision.ERROR,
                                errorCode = FccErrorCodes.FREEWAY_FAILURE
                            ),
                            result = fccFinalResult
                        )
                    )
                    return@executeFreewayApiCall
                }

                // Any parsed decision other than ACCEPT is treated as a decline and passed on as
                // the exception's decision.
                val decision = FccDecision.parse(event.res!!.decision())
                when (decision) {
                    FccDecision.ACCEPT -> {
                        callbacks.responseCallback.onSuccess(
                            FccSuccessResponse(
                                id = id!!,
                                result = fccFinalResult
                            )
                        )
                    }
                    else -> {
                        callbacks.responseCallback.onFailure(
                            FccFailureResponse(
                                id = id!!,
                                exception = FccLaneOperationFailedException(
                                    "The request was declined.",
                                    decision = decision,
                                    errorCode = fccFinalResult.res?.reasonCode() ?: FccErrorCodes.INTERNAL_ERROR
                                ),
                                result = fccFinalResult
                            )
                        )
                    }
                }
            } else {
                callbacks.responseCallback.onFailure(
                    FccFailureResponse(
                        id = id!!,
                        exception = FccLaneOperationFailedException(
                            "Failed to communicate with Freeway.",
                            decision = FccDecision.FAILURE,
                            errorCode = FccErrorCodes.FAILED_FREEWAY_COMMUNICATION
                        ),
                        result = fccFinalResult
                    )
                )
            }
            event.res?.networkData()?.let {
                val hostResponseData = HostResponseData().apply {
                    keyData = KeyData().apply {
                        mac = it.mac()
                        macKey = SecretStringAccessor.networkDataMacKey(it)
                        pinKey = SecretStringAccessor.networkDataPinKey(it)
                        fieldKey = SecretStringAccessor.networkDataFieldKey(it)
                    }
                    hostControlData = SecretStringAccessor.networkDataHostControlData(it)
                }
            }
        }
    }

    /**
     * Returns null when card-not-present receipt text is disabled, when there is no response, or
     * when the request has no valid payment type, such as auth and credit together. Otherwise it
     * builds PaymentData with no card data, the charge amount, zero, no fallback and the derived
     * transaction type. It pairs this with the converted host response, and FccReceiptData
     * receives responseCode -1 and isCardNotPresent true.
     */
    private fun getCardNotPresentReceiptFormatter(
        requestBundle: RequestBundle,
        event: ApiCallCompleteEvent,
    ): ReceiptResponseFormatter? {
        val config = fccConfigHolder.receiptConfig
        if (!config.enableCardNotPresentReceiptText || event.res == null) {
            return null
        }

        val amount = requestBundle.request.purchaseTotals()?.chargeAmount()
        val transType = try {
            getPaymentTransType(requestBundle.request)
        } catch (e: IllegalArgumentException) {
            return null
        }

        val paymentData = PaymentData(
            null,
            null,
            amount,
            BigDecimal.ZERO,
            FallbackMode.NoFallback,
            transType,
            null
        )

        val payment = FinalPaymentResult(
            paymentData,
            FreewayToHostResponseConverter.convert(event.res, fccConfigHolder.generalConfig.offlineApprovalRule),
            null,
            config.defaultLanguage
        )

        val data = FccReceiptData(
            request = requestBundle.request,
            response = event.res,
            finalPaymentResult = payment,
            binmap = fccConfigHolder.binMap,
            responseCode = -1,
            localeCode = config.defaultLanguage,
            isCardNotPresent = true,
        )

        return ReceiptUtil.getReceiptFormatter(data, config)
    }

    /**
     * Returns false for TOKEN cards and for scanned entry. Otherwise it returns true for an auth
     * that is neither REAUTH nor ADJUSTMENT and has no encrypted tracks, or for any credit service
     * without an orderRequestId. Other requests go to Freeway directly. For example, an auth
     * carrying trackKsn and track2e returns false and is sent straight to Freeway.
     */
    internal fun requiresDeviceInteraction(reqBundle: RequestBundle): Boolean {
        val request = reqBundle.request

        val cardData = request.card()
        val isGiftCard = cardData?.cardType() == CardType.TOKEN
        if (isGiftCard) {
            // Token requests never need to read a card.
            return false
        }

        if (request.pos().entryMode() == PosEntryModeType.SCANNED) {
            return false
        }

        // Encrypted track data already present on the request
        val pos = reqBundle.request.pos()
        // Encrypted tracks count as present only when a KSN exists together with at least one of
        // track1e, track2e or tracke.
        val hasTracks = pos != null
                      && pos.trackKsn() != null
                      && (pos.track1e() != null || pos.track2e() != null || pos.tracke() != null)

        val isReauthOrAdjustment =
            request.ccAuthService()?.authType() == AuthType.REAUTH ||
            request.ccAuthService()?.authType() == AuthType.ADJUSTMENT

        return (request.ccAuthService() != null && !isReauthOrAdjustment && !hasTracks) ||
            (request.ccCreditService()?.let { null == null } == true && request.orderRequestId().isNullOrBlank())
    }

    /**
     * Only CardType.GIFT_CARD counts here; TOKEN cards are not gift cards for this check.
     */
    private fun isGiftCardTransaction(request: TransactionRequest): Boolean {
        val cardData = request.card()
        return cardData?.cardType() == CardType.GIFT_CARD
    }

    /**
     * Logs the request through the scrubbing serializer and then makes the call on
     * executorService. completeCallback runs on that worker thread with (true, response) or, when
     * the call throws, with (false, null).
     */
    internal fun executeFreewayApiCall(
        req: RequestBundle,
        api: FreewayApi,
        reversalCallbacks: FreewayErrorCallbacks,
        completeCallback: (ApiCallCompleteEvent) -> Unit)
    {
        logger.d(scrubbingSerializer.serialize(req))
        executorService.submit(Runnable {
            try {
                // forceSaf is read and cleared when the task runs, not when it is submitted. The
                // SaF path casts api to InternalApi and does not use reversalCallbacks.
                val res = if (forceSaf) {
                    forceSaf = false
                    (api as InternalApi).makeSafRequest(req)
                } else {
                    api.makeRequest(req, reversalCallbacks)
                }

                completeCallback(ApiCallCompleteEvent(true, res))
            } catch (e: Exception) {
                logger.e("Failed to get response. ${e.localizedMessage}", e)
                completeCallback(ApiCallCompleteEvent(false, null))
            }
        })
    }

    @VisibleForTesting
    internal fun getPaymentTransType(req: TransactionRequest): PaymentTransactionType {
        if (req.voidService() != null) {
            throw IllegalArgumentException("Cannot have void or tor service enabled with payment!")
        }

        return when {
            req.ccAuthService() != null -> {
                if (req.ccCreditService() != null) {
                    throw IllegalArgumentException("Cannot have both auth and credit services enabled in the same request!")
                }

                val baseAmount = req.purchaseTotals()?.chargeAmount() ?: BigDecimal.ZERO
                if (baseAmount.compareTo(BigDecimal.ZERO) == 0) {
                    PaymentTransactionType.ACCOUNT_VERIFY
                } else {
                    PaymentTransactionType.SALE
                }
            }
            req.ccCreditService() != null -> PaymentTransactionType.REFUND
            req.tokenCreateService() != null -> PaymentTransactionType.SALE // Token Create without auth
            else -> throw IllegalArgumentException("Cannot determine payment transaction type for TransactionRequest")
        }
    }

    /**
     * Clears id and detaches the driver's event listener. The wrapped callbacks call it after
     * notifying the caller, and the error paths call it after the lane has been claimed.
     */
    internal fun cleanupTransactionData() {
        logger.d("Finished local transaction: $id")
        id = null
        lane.driver.attachEventListener(null, true)
    }

    @Suppress("unused", "MemberVisibilityCanBePrivate")
    fun cancel(): UUID? {
        lane.driver.cancel()
        return id
    }

    /**
     * A non-null result means the lane is claimed, and the value is the claiming id.
     */
    fun isBusy(): UUID? {
        return id
    }

    fun setLocalFilesDirectory(filesDir: String) {
        lane.driver.setLocalFilesDirectory(filesDir)
    }

    override fun close() {

    }

    /**
     * Only responseCallback is wrapped for cleanup; the reversal, card-data and AID selection
     * callbacks are passed through unchanged.
     */
    private fun wrapCallbacksForCleanup(callbacks: FccCallbacks): FccCallbacks {
        return FccCallbacks(
            responseCallback = FccLaneExecutorWrapCallbacksForCleanupClosure(this, callbacks),
            reversalCallbacks = callbacks.reversalCallbacks,
            cardDataReceivedCallback = callbacks.cardDataReceivedCallback,
            aidSelectionCallback = callbacks.aidSelectionCallback
        )
    }

    /**
     * True only for a response to an auth request with ICC entry whose request id is not a SaF id,
     * on a device whose driver property is "RAM".
     */
    fun shouldFollowup(response: FccSuccessResponse): Boolean {
        val request = response.result.req.request
        val res = response.result.res

        if (res != null &&
            request.ccAuthService() != null &&
            request.pos()?.entryMode() == PosEntryModeType.ICC &&
            !OfflineUtils.isSafRequestId(res.requestId()) &&
            lane.driver.underlyingDevice.properties.driver == "RAM"){
            return true
        }
        return false
    }

    /**
     * Builds a followup that copies the original request's config and URL, uses the response's
     * requestId, and is sent with SafFreewayErrorCallbacks. Its completion only logs a status.
     */
    fun handleFollowup(bundle: RequestBundle, response: TransactionResponse) {
        val followupRequestBuilder= FollowupRequestBuilder()
            .copyConfigAndUrlData(bundle.request, bundle.url)

        followupRequestBuilder.requestId(response.requestId())

        val followupRequest = followupRequestBuilder.build()
        // Replaces the whole pos with one holding only the original request's chip data.
        followupRequest.setPos(PosData.builder().chipData(bundle.request.pos().chipData()).build())
        val newBundle = RequestBundle(bundle.url, followupRequest, PosSyncId(followupRequest.storeId(), followupRequest.terminalId()))

        executeFreewayApiCall(newBundle, api, SafFreewayErrorCallbacks()) { event ->
           val res = FreewayToHostResponseConverter.convert(response, fccConfigHolder.generalConfig.offlineApprovalRule)
            logger.d("Followup status: ${res.status.name}")
        }
    }

    /**
     * Set when an update starts (true unless the driver was CLOSED) or from continueUpdate's
     * argument. The PAL cleanup closure passes it to cleanupPalTransactionData as reopenDevice.
     */
    internal var openAfterPalReboot: Boolean = false

    fun shouldOpenAfterPalReboot(): Boolean {
        return openAfterPalReboot
    }

    /**
     * Clears the stored PAL state and deletes the PAL directory for id. It then releases the lane,
     * detaches the driver listener and removes this lane's PAL status listener. The device is
     * reopened only when reopenDevice is true and the driver is CLOSED.
     */
    fun cleanupPalTransactionData(reopenDevice: Boolean, context: Context, id: String) {
        pendingPalCommands = null
        palUpdateCallbacks = null

        PalFileHelper.deleteDirectory(context, id)

        cleanupTransactionData()
        laneStatusListener?.removePalStatusListener(laneId)
        if (reopenDevice && lane.driver.state == PoiDeviceState.CLOSED) {
            // Reopen the POI device if it was left closed
            lane.driver.openLane()
        }
    }

    /**
     * Holds the caller's PAL callbacks for the current update; null when no update is running.
     */
    var palUpdateCallbacks: PalUpdateCallbacks? = null
        private set

    /**
     * The engine state of the running update. The closure's waitForResult keeps its position
     * current, and cleanup sets it to null.
     */
    var pendingPalCommands: PalEngineState? = null
        internal set

    /**
     * Only logs. It is registered between PAL steps so lane open and close events that no step is
     * waiting for are ignored.
     */
    internal val defaultPalListener = FccLaneExecutorDefaultPalListenerClosure(this)

    /**
     * Registers defaultPalListener for this lane as a side effect before returning the closure.
     * The closure cleans up and then calls palCallbacks.
     */
    private fun wrapPalCallbacksForCleanup(
        palCallbacks: PalUpdateCallbacks?,
        laneManager: AbstractLaneManager<Int>,
        context: Context
    ): PalEngineCallbacks {
        laneStatusListener?.addPalStatusListener(lane.laneId, defaultPalListener)
        return FccLaneExecutorWrapPalCallbacksForCleanupClosure(this, laneManager, context, palCallbacks)
    }

    /**
     * The previous lane listener is removed and not restored. The new one calls afterFinished only
     * on DEVICE_INFO_COMPLETE and ignores every other event.
     */
    private fun readDeviceInfo(manager: AbstractLaneManager<Int>, afterFinished: () -> Unit) {
        // Swap the lane listener for one that waits for the device info.
        val device = manager.getLane(lane.laneId)
        manager.removeLaneListener(lane.laneId)

        manager.setLaneListener(lane.laneId, true, FccLaneExecutorReadDeviceInfoClosure(afterFinished))
        // Sent after the listener is installed, so the completion event cannot arrive before
        // something is listening.
        device.readDeviceInfo()
    }

    /**
     * Claims the lane and attaches the listener before starting the read. The wrapped callback
     * releases the lane after the caller's callback returns. A start failure releases the lane and
     * is rethrown with the driver's error code.
     */
    fun readRawCardData(callback: RawCardDataCallback, options: CardReadOptions?): UUID {
        lockIdIfNotBusy()

        val rawCardReadListener = RawCardReadEventListener(
            logger,
            lane.driver,
            wrapRawCardReadCallbacksForCleanup(callback),
            options
        )

        lane.driver.attachEventListener(rawCardReadListener, true)

        try {
            rawCardReadListener.start()
        } catch (e: PoiLibFailureException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(e.message!!, e, FccDecision.ERROR, e.errorCode)
        }

        return id!!
    }

    /**
     * The caller's callback runs first and cleanup second, so the lane still reads as busy during
     * the caller's callback.
     */
    private fun wrapRawCardReadCallbacksForCleanup(rawCardDataCallback: RawCardDataCallback): RawCardDataCallback {
        return object : RawCardDataCallback {
            override fun onSuccess(data: RawCardData) {
                rawCardDataCallback.onSuccess(data)
                this@FccLaneExecutor.cleanupTransactionData()
            }

            override fun onFailure(error: String?, exception: Exception?) {
                rawCardDataCallback.onFailure(error, exception)
                this@FccLaneExecutor.cleanupTransactionData()
            }
        }
    }

    /**
     * Claims the lane only for this synchronous call, and the finally block clears id even when an
     * exception is thrown. For example, a driver that does not implement PoiDeviceDisplayCallbacks
     * leads to NOT_SUPPORTED. The driver's event listener is left as it is.
     */
    fun runDisplayRequest(displayRequest: FccDisplayRequest) {
        lockIdIfNotBusy()

        try {
            if (lane.driver !is PoiDeviceDisplayCallbacks) {
                throw FccLaneOperationFailedException(
                    "Device does not support display requests",
                    decision = FccDecision.ERROR,
                    errorCode = ErrorCodes.NOT_SUPPORTED
                )
            }

            val internalRequest = PoiDeviceInternalDisplayData().apply {
                when (displayRequest) {
                    is FccDisplayRequest.IdleScreen -> {
                        displayType = PoiDeviceInternalDisplayData.DisplayType.IDLE
                    }
                    is FccDisplayRequest.MessageScreen -> {
                        displayType = PoiDeviceInternalDisplayData.DisplayType.MESSAGE
                        // The message text is stored under the key "MESSAGE" in the internal
                        // display data.
                        put("MESSAGE", displayRequest.message)
                    }
                }
            }

            val request = (lane.driver as PoiDeviceDisplayCallbacks).generateDisplayRequest(internalRequest)
            lane.driver.displayForm(request)
        } finally {
            this.id = null
        }
    }

    /**
     * Does not claim the lane. An unsupported device throws PoiLibFailureException with
     * NOT_SUPPORTED rather than FccLaneOperationFailedException.
     */
    fun runLineDisplayRequest(request: LineDisplayRequest) {
        val supportsLineItems = lane.driver.underlyingDevice.features.supportsLineItems()
        if (!supportsLineItems)
            throw PoiLibFailureException("Line items are not supported on this device!", ErrorCodes.NOT_SUPPORTED)

        lane.driver.lineDisplayRequest(request)
    }

    /**
     * Passes the new amount to the driver without checking whether the lane is claimed.
     */
    fun runContinuePayment(amount: BigDecimal) {
        lane.driver.continuePayment(ModifiedPaymentData(amount))
    }

    /**
     * Follows the same claim, attach and start sequence as readRawCardData. A
     * PoiLibFailureException from PoiSigCapFactory.from is caught as well, because the factory
     * call is inside the try.
     */
    fun runSigCapRequest(sigCapRequest: SigCapRequest, sigCapCallback: SigCapCallback): UUID {
        lockIdIfNotBusy()

        try {
            val listener = SigCapEventListener(
                logger,
                PoiSigCapFactory.from(lane.driver),
                wrapSigCapCallbackForCleanup(sigCapCallback)
            )

            lane.driver.attachEventListener(listener, true)
            listener.start(sigCapRequest)
        } catch (error: PoiLibFailureException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(error.message!!, error, FccDecision.ERROR, error.errorCode)
        }

        return id!!
    }

    private fun wrapSigCapCallbackForCleanup(sigCapCallback: SigCapCallback): SigCapCallback {
        return object : SigCapCallback {
            override fun onDataReceived(data: SigCapResponse) {
                sigCapCallback.onDataReceived(data)
                this@FccLaneExecutor.cleanupTransactionData()
            }

            override fun onFailure(error: String?, exception: Exception?) {
                sigCapCallback.onFailure(error, exception)
                this@FccLaneExecutor.cleanupTransactionData()
            }
        }
    }

    /**
     * Does not claim the lane, so there is nothing to release. Errors from the printer factory or
     * from start are rethrown with the driver's error code.
     */
    fun runPrintRequest(text: String, printerCallback: PrinterCallback) {
        try {
            val listener = PrinterEventListener(logger, printerCallback, text, PoiPrinterFactory.from(lane.driver))

            lane.driver.attachEventListener(listener, true)
            listener.start()
        } catch (error: PoiLibFailureException) {
            throw FccLaneOperationFailedException(error.message!!, error, FccDecision.ERROR, error.errorCode)
        }
    }

    /**
     * Registers a PAL status listener for laneId and then opens the driver. On open, the listener
     * restores defaultPalListener for this executor's lane and runs afterLaneOpen; close events
     * are ignored.
     */
    internal fun openLaneForPal(driver: PoiDeviceDriver,
                       laneId: Int, kernelLaneStatusListener: KernelLaneStatusListener, afterLaneOpen: () -> Unit) {
        kernelLaneStatusListener.addPalStatusListener(laneId, object : LaneStatusListener<Int> {

            override fun onLaneClosed(closedLaneId: Int) {}

            override fun onLaneOpened(openedLaneId: Int) {
                laneStatusListener?.addPalStatusListener(lane.laneId, defaultPalListener)

                afterLaneOpen()
            }
        })

        driver.openLane()
    }
}
