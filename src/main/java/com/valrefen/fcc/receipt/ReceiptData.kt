package com.valrefen.fcc.receipt

import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.dcc.DccSelectionData
import com.valrefen.poilib.host.AccountType
import java.util.Date
import java.util.Locale

/**
 * What a receipt formatter prints about one transaction.
 */
interface ReceiptData {
    val interacMode: Boolean
    val cardIssuer: String?
    val maskedCardNumber: String
    val freewayCardEntry: PosEntryModeType?
    val hasChipData: Boolean
    val tagMap: Map<Int, ChipTag>?
    val isChipDecline: Boolean
    val transactionType: TransactionType?
    val network: String
    val transactionTotal: String
    val transactionGratuity: String?
    val transactionSubtotal: String?
    fun maskedPanWithBin(): String?
    val isApproved: Boolean
    val isCallIssuer: Boolean
    val approvalCode: String
    val noSignatureMessage: String
    val fallbackMode: FallbackMode
    val cvmMethod: CvmMethod
    val showSignatureLine: Boolean
    val receiptLocale: Locale
    val transactionDate: Date
    val cardType: String
    val isPartialApproval: Boolean
    val bankResponseCode: String
    val accountType: AccountType
    val posSequenceNum: String
    val traceNumber: String
    val terminalId: String
    val maskedTerminalId: String
    val isGiftCard: Boolean
    val accountBalance: String?
    val giftCardCreditTransType: CreditServiceTransType?
    val giftCardAuthTransType: AuthServiceTransType?
    val dccData: DccSelectionData?
    val isDccElected: Boolean
    val receiptMessages: List<String>?
    val expirationDate: String
    val merchantNumber: String
    val authCode: String
    val declineReason: String?
    val cardNotPresentTransaction: Boolean
    val invoiceNumber: String?
}
