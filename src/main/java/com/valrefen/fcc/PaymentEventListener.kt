/*
 * Runs one card payment on a POI device driver by reacting to the events the device raises and
 * relaying them to the Freeway host API. start() begins the flow, either by asking for a tip first
 * or by beginning the payment directly; onEvent then sends authorization, card-data, DCC lookup,
 * key-exchange, completion and error events to their handlers. Host calls go through the lane
 * executor, and the authorization response is kept in res. Completion and error handlers later
 * turn res into an FccResult with a receipt formatter for the response callbacks. start() must run
 * before payment-start or tip-complete events arrive, because those handlers dereference
 * paymentOptions with !!.
 */
package com.valrefen.fcc

import com.valrefen.fcc.receipt.ReceiptUtil
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.RequestBundle
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.VoidResponseType
import com.valrefen.network.freeway.builders.DccRateRequestBuilder
import com.valrefen.network.freeway.callbacks.DefaultFreewayErrorCallbacks
import com.valrefen.network.freeway.interfaces.FreewayApi
import com.valrefen.network.freeway.models.DccRateRequestData
import com.valrefen.network.freeway.models.VoidServiceReason
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.dcc.DccBinChecker
import com.valrefen.poilib.dcc.DccRatesPromptData
import com.valrefen.poilib.flow.AuthRequestEvent
import com.valrefen.poilib.flow.DccRatesLookupEvent
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.KeyExchangeEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.tip.PromptForTipRequest
import java.math.BigDecimal
import java.util.UUID

/**
 * Holds the state of one transaction, the options and the host response, for a single request
 * bundle. Every success and failure response passed to the callbacks is tagged with id.
 */
internal class PaymentEventListener(
    private val logger: Logger,
    private val driver: PoiDeviceDriver, private val api: FreewayApi, private val req: RequestBundle,
    private val callbacks: FccCallbacks,
    private val fccLaneExecutor: FccLaneExecutor,
    private val fccConfigHolder: FccConfigHolder,
) : PoiEventListener {
    /**
     * Stays null until start() sets it, and is replaced on each later start().
     */
    private var paymentOptions: PaymentOptions? = null
    private val binMap = fccConfigHolder.binMap
    private val generalConfig = fccConfigHolder.generalConfig
    private val receiptConfig = fccConfigHolder.receiptConfig
    private val dccBinChecker = fccConfigHolder.dccBinChecker
    /**
     * UUID.fromString throws IllegalArgumentException when the bundle's guid is not in UUID form,
     * so construction fails for such a bundle.
     */
    private val id = UUID.fromString(req.posSyncId.guid)

    /**
     * Set only by the authorization response handler, or by start() which clears it; completion
     * and error handlers read it and cope with null when no authorization took place.
     */
    var res: TransactionResponse? = null

    fun start(paymentOptions: PaymentOptions) {
        this.res = null
        this.paymentOptions = paymentOptions

        // compareTo is used because BigDecimal.equals also compares scale: 0.00 equals 0 is false,
        // while 0.00 compareTo 0 gives 0, so an amount of 0.00 counts as no amount.
        val noAmount = BigDecimal.ZERO.compareTo(paymentOptions.baseAmount) == 0

        // A tip prompt is shown only for non-refund, non-forced-swipe payments with a nonzero
        // amount when tips are enabled. The tip result comes back as TIP_COMPLETE, which then
        // begins the payment.
        if (generalConfig.tipEnabled && paymentOptions.transactionType != PaymentTransactionType.REFUND
            && !paymentOptions.isForceSwipe && !noAmount) {
            val ptfData = PromptForTipRequest(generalConfig.tipOption1, generalConfig.tipOption2,
                generalConfig.tipOption3, paymentOptions.baseAmount)
            DEFAULT_TIP_REQUEST_FORMATTER.format(driver.underlyingDevice.properties, req.request, ptfData)
            driver.promptForTip(ptfData)
        } else {
            DEFAULT_PAYMENT_START_FORMATTER.format(driver.underlyingDevice.properties, req.request,
                paymentOptions)
            driver.beginPayment(paymentOptions)
        }
    }

    override fun onEvent(event: PoiEvent?) {
        event ?: return

        when (event.type) {
            PoiEventType.AUTHORIZE -> handleAuthEvent(event.getValue())
            PoiEventType.PAYMENT_START -> handlePaymentStartEvent(event.getValue())
            PoiEventType.REQUEST_COMPLETE -> handleRequestCompleteEvent(event.getValue())
            PoiEventType.REQUEST_FAILED -> handleErrorEvent(event.getValue())
            PoiEventType.KEY_EXCHANGE -> handleKeyExchangeEvent(event.getValue())
            PoiEventType.INFORMATIONAL -> {
                val infoEvent = event.getValue<InformationalPoiEvent>()
                logger.i("Got info message: ${infoEvent.message}")
            }
            PoiEventType.LOOKUP_DCC_RATES -> handleDccLookupEvent(event.getValue())
            null -> return
            else -> logger.w("Ignoring event type: ${event.type.name}")
        }
    }

    private fun handleDccLookupEvent(event: DccRatesLookupEvent) {
        // Each early exit still answers the device with empty rates, so the DCC prompt step
        // finishes without a rate lookup.
        if (dccBinChecker == null) {
            logger.e("Unable to do DCC bin rate because no bin range information was loaded!")
            driver.promptDcc(FccDccRates(null, null))
            return
        }


        // A null card type passes this check; only a known non-CREDIT type is turned away.
        if (event.cardType != null && event.cardType != PoiCardType.CREDIT) {
            logger.d("Cannot do DCC request for non-CREDIT card type")
            driver.promptDcc(FccDccRates(null, null))
            return
        }

        val bin = event.bin

        fun isBinValid(binChecker: DccBinChecker, bin: String): Boolean {
            // The match ignores case, so "binexclude" selects the exclusive check; any other value
            // uses the inclusive check.
            return if (generalConfig.dccPromptLogic.equals("BinExclude", true)) {
                binChecker.isBinExclusive(bin)
            } else {
                binChecker.isBinInclusive(bin)
            }
        }

        if (!isBinValid(dccBinChecker, bin)) {
            logger.i("Bin is not valid for DCC")
            driver.promptDcc(FccDccRates(null, null))
            return
        }

        // The rate request copies settings from the payment's bundle but gets its own random UUID,
        // so it is not tied to the payment's sync id.
        val drr = DccRateRequestBuilder().copyConfigFromExistingRequestBundle(req)
                    .dccRateRequestData(DccRateRequestData(event.bin, event.amount))

        val request = drr.build()
        val url = drr.url()
        val bundle = createRequestBundle(request, url, UUID.randomUUID())

        fun cb(response: FccLaneExecutor.ApiCallCompleteEvent) {
            // A failed rate call gives empty rates. On success, the prompt text and currency come
            // from the general config.
            val fccDccRates = if (response.success) {
                FccDccRates(response.res, getDccRatesPromptData())
            } else {
                FccDccRates(null, null)
            }
            driver.promptDcc(fccDccRates)
        }

        fccLaneExecutor.executeFreewayApiCall(bundle, api, DefaultFreewayErrorCallbacks(), ::cb)
    }

    private fun handleKeyExchangeEvent(event: KeyExchangeEvent) {
        val hostControlData = event.interacData.hostControlData
        KeyExchangeHelper.sendKeyExchangeRequest(driver, fccLaneExecutor, req, api, hostControlData, generalConfig
                                                                                        .offlineApprovalRule)
    }

    private fun handleAuthEvent(event: AuthRequestEvent) {
        // The four setters below overwrite the POS, card, network and DCC sections of the shared
        // request before it is sent.
        val converter = PaymentRequestToFreewayConverter(event.data, generalConfig, req.request, req.request.card(),
            registerNumber(), logger)

        req.request.setPos(converter.convertPaymentToPosData())
        req.request.setCard(converter.convertPaymentToCardData())
        req.request.setNetworkData(converter.convertPaymentToNetworkData())
        req.request.setDccPaymentRequestData(converter.convertPaymentToDccData())

        // chargeAmount is replaced only when the device reports an amount and the request already
        // has purchase totals.
        event.data.transactionAmount?.let { amount ->
            req.request.purchaseTotals()?.let { totals -> totals.chargeAmount = amount }
        }


        // The reversal callback serves as the error callback for the authorization call.
        val cb = callbacks.getReversalCallbackOrDefault()

        fun responseCb(response: FccLaneExecutor.ApiCallCompleteEvent) {
            logger.i("Got response data from host!")

            // A failed host call is treated as an offline decline, so res holds a response before
            // the !! conversion below.
            res = if (response.success) {
                response.res
            } else {
                TransactionResponse.createOfflineDeclineResponse()
            }

            val authResponse = FreewayToHostResponseConverter.convert(res!!, generalConfig.offlineApprovalRule)
            logger.d("Auth status: ${authResponse.status.name}")
            // The device continues from this answer and later raises a completion or error event,
            // which reads res.
            driver.authorize(authResponse)
        }

        fccLaneExecutor.executeFreewayApiCall(req, api, cb, ::responseCb)
    }

    /**
     * The register number comes from the request's POS section; otherwise the last 8 serial
     * characters are parsed. For example, "AB12345678" gives 12345678, and "SN-00A1B2C3" gives
     * null. Eight digits always fit in an Int.
     */
    private fun registerNumber() : Int? {
        return req.request.pos()?.registerNumber()
                ?: driver.underlyingDevice.properties.serialNumber.takeLast(8).toIntOrNull()
    }

    private fun handlePaymentStartEvent(event: PaymentStartedEvent) {
        logger.i("Got payment start info from device!")

        val cb = callbacks.getCardDataReceivedCallbackOrDefault()
        // The callback may change the payment data using the basic card data before the device
        // continues.
        val mpd = cb.getModifiedPaymentData(paymentOptions!!, event.basicCardData)
        driver.continuePayment(mpd)
    }

    private fun handleRequestCompleteEvent(event: RequestCompletePoiEvent) {
        when(event.resultType) {
            RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE -> {
                logger.i("Got successful payment notification!")

                val finalPaymentResult = event.getData<FinalPaymentResult>()
                // res is null here if no authorization was sent, and createResult accepts that.
                val result = createResult(res, finalPaymentResult)

                callbacks.responseCallback.onSuccess(FccSuccessResponse(id, result))
            }

            RequestCompletePoiEvent.ResultType.TIP_COMPLETE -> {
                val tipAmount = event.getData<BigDecimal>()
                val pso = this.paymentOptions!!
                // The tip is stored on the options and copied into the purchase totals, with
                // chargeAmount taken from the options' totalAmount. Then the payment that start()
                // deferred begins.
                pso.tipAmount = tipAmount
                logger.d("Tip amount: ${pso.tipAmount}")
                req.request.purchaseTotals().tipAmount = pso.tipAmount
                req.request.purchaseTotals().chargeAmount = pso.totalAmount

                DEFAULT_PAYMENT_START_FORMATTER.format(driver.underlyingDevice.properties, req.request,
                    pso)
                driver.beginPayment(pso)
            }

            RequestCompletePoiEvent.ResultType.POS_FLOW -> {
                val message = "POS took over flow for transaction."
                // A POS takeover is reported as a REJECT failure whose result is built from the
                // bundle alone.
                val ex = FccLaneOperationFailedException(message, null, FccDecision.REJECT, ErrorCodes.POS_FLOW_OVERRIDE)

                callbacks.responseCallback.onFailure(FccFailureResponse(id, ex, FccResult(req)))
            }

            else -> {
                val message = "Unknown result type returned ${event.resultType}!"
                logger.w(message)

                // Unexpected result types become ERROR failures, still carrying a receipt built
                // from any host response.
                val ex = FccLaneOperationFailedException(message, null, FccDecision.ERROR, ErrorCodes.DRIVER_ERROR)

                callbacks.responseCallback.onFailure(FccFailureResponse(id, ex, createResult(res, null)))
            }
        }
    }

    private fun handleErrorEvent(event: ErrorPoiEvent) {
        // A host void is sent only when the event asks for a reversal. Chip declines and bad MACs
        // get their own reasons; every other code maps to ERROR.
        if (event.requiresHostReversal()) {
            logger.i("Received void request from poilib!")
            val vsr = when(event.errorCode) {
                ErrorCodes.CHIP_DECLINE -> VoidServiceReason.CHIP_DECLINED
                ErrorCodes.BAD_MAC -> VoidServiceReason.BAD_MAC_ADDRESS
                else -> VoidServiceReason.ERROR
            }

            // Pass the extra NetworkData along with the reversal
            req.request.setNetworkData(PaymentRequestToFreewayConverter.convertPaymentToNetworkData(event.interacData))

            // Chip data is sent only with a chip-decline void.
            val chipData = if (vsr == VoidServiceReason.CHIP_DECLINED) {
                event.paymentData.base64ChipData
            } else {
                // Don't send chip data along to void service for non-chip declines
                null
            }

            // The void outcome is only logged: failure is logged when the transaction is voidable
            // but no void type came back. The failure response below is sent whatever the void
            // result.
            val vghr = api.voidIncompleteTransaction(req, res, true, vsr, chipData)
            if (vghr.isVoidable && vghr.type == VoidResponseType.NONE) {
                logger.e("Failed to void failed payment for $id!")
            }
        }

        val ex = convertPoiToFccError(event)
        // The final result is rebuilt from the error event's payment, Interac and language data,
        // and its error code goes to the receipt.
        val result = createErrorResult(res, FinalPaymentResult(event.paymentData,
            null, event.interacData, event.language), event.errorCode)
        callbacks.responseCallback.onFailure(FccFailureResponse(id, ex, result))
    }

    private fun convertPoiToFccError(event: ErrorPoiEvent): FccLaneOperationFailedException {
        return FccLaneOperationFailedException(event.message, event.exception,
            FccDecision.parse(event.decision), event.errorCode)
    }

    private fun createResult(response: TransactionResponse?, result: FinalPaymentResult?): FccResult {
        // Non-error results pass -1 as the error code. That is the only difference from
        // createErrorResult.
        val rf = ReceiptUtil.getReceiptFormatter(
            FccReceiptData(req.request, response, result, binMap, -1, receiptConfig.defaultLanguage),
            receiptConfig
        )
        return FccResult(req, response, rf)
    }

    private fun createErrorResult(response: TransactionResponse?, result: FinalPaymentResult?, errorCode: Int): FccResult {
        val rf = ReceiptUtil.getReceiptFormatter(
            FccReceiptData(req.request, response, result, binMap, errorCode, receiptConfig.defaultLanguage),
            receiptConfig
        )

        return FccResult(req, response, rf)
    }

    private fun getDccRatesPromptData(): DccRatesPromptData {
        // Reads generalConfig from the holder again, shadowing the field captured at construction.
        val generalConfig = fccConfigHolder.generalConfig
        return DccRatesPromptData(
            generalConfig.dccLocalCurrency,
            generalConfig.dccLocalCurrencyCode.toString(),
            generalConfig.dccParagraph1,
            generalConfig.dccParagraph2
        )
    }
}
