/*
 * Computes every ReceiptData value once, at construction, from the Freeway request, the response
 * and the final payment result. Each nullable input falls back to an empty string, a default or
 * null. Some values depend on earlier ones, and Kotlin initialises them in declaration order:
 * maskedCardNumber uses cardIssuer, showSignatureLine uses isApproved and cvmMethod, and
 * transactionDate uses receiptLocale. Reordering these properties would make them read values that
 * are not yet set.
 */
package com.valrefen.fcc

import com.valrefen.binmap.BinMap
import com.valrefen.fcc.receipt.CvmMethod
import com.valrefen.fcc.receipt.ReceiptData
import com.valrefen.fcc.receipt.ReceiptUtil
import com.valrefen.fcc.receipt.TransactionType
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CardType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.network.freeway.models.YesNoParam
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.InteracData
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.dcc.DccSelectionData
import com.valrefen.poilib.host.AccountType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val GIFT_CARD_ISSUER = "GIFT"

/**
 * Implementation of [ReceiptData] built from a Freeway transaction request/response
 * and the final payment result.
 */
class FccReceiptData(
    private val request: TransactionRequest?,
    private val response: TransactionResponse?,
    private val finalPaymentResult: FinalPaymentResult?,
    binmap: BinMap,
    responseCode: Int?,
    localeCode: String?,
    private val isCardNotPresent: Boolean = false
) : ReceiptData {

    private val interacData: InteracData? = finalPaymentResult?.interacData

    /**
     * For scanned entry the number is eight asterisks followed by last4OfScannedAccount. Otherwise
     * it is the payment result's masked card number, or "" when there is none.
     */
    private val maskedPan: String = if (request?.pos()?.entryMode() == PosEntryModeType.SCANNED) {
        "********" + request.last4OfScannedAccount
    } else {
        finalPaymentResult?.data?.cardData?.maskedCardNumber() ?: ""
    }

    private val authStatus: AuthorizationStatus? = finalPaymentResult?.hostResponseData?.status

    override val interacMode: Boolean = interacData?.interacMode == true

    /**
     * Interac gives an empty issuer, and a scanned gift card gives "GIFT". Otherwise the issuer
     * comes from the bin map by masked number and is null when there is no mapping.
     */
    override val cardIssuer: String? = if (interacMode) {
        ""
    } else {
        if (request?.pos()?.entryMode() == PosEntryModeType.SCANNED &&
            request.card()?.cardType() == CardType.GIFT_CARD
        ) {
            "GIFT"
        } else {
            binmap.lookupMappingByPrefix(finalPaymentResult?.data?.cardData?.maskedCardNumber())?.issuerName
        }
    }

    /**
     * maskString is applied unless the request is a gift card whose issuer resolved to "GIFT", in
     * which case maskedPan is used as it is.
     */
    override val maskedCardNumber: String = if (request?.card()?.cardType() != CardType.GIFT_CARD || cardIssuer != "GIFT") {
        maskedPan.maskString('*', 0, 4)
    } else {
        maskedPan
    }

    /**
     * Falls back to SWIPED when the request or its pos has no entry mode.
     */
    override val freewayCardEntry: PosEntryModeType = request?.pos()?.entryMode() ?: PosEntryModeType.SWIPED

    override val hasChipData: Boolean = finalPaymentResult?.data?.hasChipData() == true

    override val tagMap: Map<Int, ChipTag>? = finalPaymentResult?.data?.getTagMap()

    override val isChipDecline: Boolean = responseCode == ErrorCodes.CHIP_DECLINE

    override val transactionType: TransactionType? = ReceiptUtil.getTransactionType(response)

    override val network: String = response?.networkData()?.network() ?: ""

    override val transactionTotal: String = getTransactionTotalString()

    override val transactionGratuity: String? = getTransactionGratuityString()

    override val transactionSubtotal: String? = getTransactionSubtotalString()

    override fun maskedPanWithBin(): String? = finalPaymentResult?.data?.cardData?.maskedCardNumber()

    override val isApproved: Boolean = authStatus?.isApproved() == true

    override val isCallIssuer: Boolean = authStatus?.requiresReferral() == true

    override val approvalCode: String = finalPaymentResult?.hostResponseData?.approvalCode ?: ""

    override val noSignatureMessage: String = finalPaymentResult?.hostResponseData?.message ?: ""

    override val fallbackMode: FallbackMode = finalPaymentResult?.data?.fallbackMode ?: FallbackMode.NoFallback

    override val cvmMethod: CvmMethod = determineCvmMethod()

    override val showSignatureLine: Boolean = shouldShowSignature()

    override val receiptLocale: Locale = ReceiptUtil.getCardLocale(finalPaymentResult?.language, localeCode)

    /**
     * Falls back to the current time when the request has no paymentDate. The value that start
     * writes is parsed with receiptLocale.
     */
    override val transactionDate: Date = request?.pos()?.paymentDate()
        ?.let { dateString ->
            // Keep only the first 22 characters before parsing
            val trimmed = dateString.substring(0, 22)
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", receiptLocale).parse(trimmed)
        }
        ?: Date()

    /**
     * A gift card gives an empty string, and a request without a card type gives "CREDIT".
     */
    override val cardType: String = request?.card()?.cardType()?.run {
        when (this) {
            CardType.GIFT_CARD -> ""
            else -> name
        }
    } ?: CardType.CREDIT.name

    override val isPartialApproval: Boolean = response?.authResponseData()?.partialAmount() == YesNoParam.YES.toString()

    /**
     * The capture response's processor code is used before the auth response's code.
     */
    override val bankResponseCode: String = response?.captureResponseData()?.processorResponseCode()
        ?: response?.authResponseData()?.processorResponseCode()
        ?: ""

    override val accountType: AccountType = interacData?.accountType ?: AccountType.CHECKING

    override val posSequenceNum: String = interacData?.interacSequenceNumber ?: ""

    override val traceNumber: String = interacData?.controlData?.traceNumber ?: ""

    override val terminalId: String = request?.terminalId()?.value ?: ""

    override val maskedTerminalId: String = request?.terminalId()?.value?.maskString('*', 0, 5) ?: ""

    override val isGiftCard: Boolean = request?.card()?.cardType() == CardType.GIFT_CARD

    /**
     * The auth response balance is used before the credit response balance.
     */
    override val accountBalance: String = response?.authResponseData()?.accountBalance()
        ?: response?.creditResponseData()?.accountBalance()
        ?: ""

    override val giftCardCreditTransType: CreditServiceTransType? = request?.ccCreditService()?.transType()

    override val giftCardAuthTransType: AuthServiceTransType? = request?.ccAuthService()?.transType()

    override val dccData: DccSelectionData? = finalPaymentResult?.data?.dccSelectionData

    override val isDccElected: Boolean = dccData?.userOptedIn() == true

    override val receiptMessages: List<String>? = response?.receiptData()?.receiptMessages()?.map { it.text() }

    /**
     * The expiration date is never taken from the card; it is always this fixed mask.
     */
    override val expirationDate: String = "**/**"

    override val merchantNumber: String = request?.storeId()?.value?.maskString('*', 0, 5) ?: ""

    override val authCode: String = response?.authResponseData()?.authorizationCode() ?: ""

    /**
     * Only these three codes produce a reason; any other code, or null, gives null.
     */
    override val declineReason: String? = when (responseCode) {
        ErrorCodes.CHIP_DECLINE -> "Chip Decline"
        ErrorCodes.BAD_CARD -> "Invalid Cardholder Data"
        FccErrorCodes.FREEWAY_FAILURE -> "Freeway Failure"
        else -> null
    }

    override val cardNotPresentTransaction: Boolean = isCardNotPresent

    override val invoiceNumber: String? = request?.invoiceHeader()?.invoiceNumber()

    /**
     * Priority order:
     * 1. Auth response present — return capture amount if a capture response exists, else auth amount.
     * 2. Credit response present — return credit amount.
     * 3. Neither present — fall back to `finalPaymentResult.data.transactionAmount`.
     */
    private fun getTransactionTotalString(): String = when {
        // Response amounts are returned as the response strings. Only the fallback is formatted,
        // so a transactionAmount of 7.5 gives "7.50", and a missing one gives "0.00".
        response?.authResponseData() != null -> if (response.captureResponseData() != null) {
            response.captureResponseData()?.amount()!!
        } else {
            response.authResponseData()?.amount()!!
        }
        response?.creditResponseData() != null -> response.creditResponseData()?.amount()!!
        else -> "%.2f".format(finalPaymentResult?.data?.transactionAmount ?: 0.0)
    }

    private fun getTransactionGratuityString(): String? {
        val tipAmount = request?.purchaseTotals()?.tipAmount
        return tipAmount?.let { "%.2f".format(it) }
    }

    /**
     * Returns null when there is no tip. For example, a charge of 12.50 with a tip of 2.50 gives
     * "10.00".
     */
    private fun getTransactionSubtotalString(): String? {
        val tipAmount = request?.purchaseTotals()?.tipAmount
        return tipAmount?.let {
            val total = request?.purchaseTotals()?.chargeAmount!!.subtract(it)
            "%.2f".format(total)
        }
    }

    // ─── CVM / Signature Logic ───────────────────────────────────────────────

    private fun shouldShowSignature(): Boolean = when {
        // Interac, unapproved and gift-card receipts never show a signature line, and approved
        // card-not-present receipts always do. For ICC and RICC entry the line appears only when
        // the CVM is SIGNATURE. For other entries it appears unless the CVM is ONLINE_PIN, so a
        // swipe with NO_CVM shows it.
        interacMode || !isApproved || request?.card()?.cardType() == CardType.GIFT_CARD -> false
        isCardNotPresent -> true
        freewayCardEntry == PosEntryModeType.ICC || freewayCardEntry == PosEntryModeType.RICC ->
            cvmMethod == CvmMethod.SIGNATURE
        else -> cvmMethod != CvmMethod.ONLINE_PIN
    }

    /**
     * The chip tag 0x9F34 decides the method when present. Otherwise a PIN block means ONLINE_PIN,
     * and with neither the result is NO_CVM.
     */
    private fun determineCvmMethod(): CvmMethod {
        val cvmTag = tagMap?.get(0x9F34)
        return when {
            cvmTag != null -> ReceiptUtil.getCvmMethod(cvmTag)
            finalPaymentResult?.data?.pinData?.pinBlock() != null -> CvmMethod.ONLINE_PIN
            else -> CvmMethod.NO_CVM
        }
    }
}
