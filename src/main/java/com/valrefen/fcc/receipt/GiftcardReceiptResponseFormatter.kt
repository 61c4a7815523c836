package com.valrefen.fcc.receipt

import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CreditServiceTransType
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Gift card receipt: the gift card operation, the result, the card and the amounts (with the
 * balance left on the card when the host sent one). Built once, at construction.
 */
class GiftcardReceiptResponseFormatter(
    private val receiptData: ReceiptData,
    private val receiptConfig: ReceiptConfig
) : ReceiptResponseFormatter {

    private val text = ReceiptText(receiptData.receiptLocale)

    private val receiptString: String = ReceiptFormatter(
        receiptConfig.width,
        receiptConfig.marginRight,
        receiptConfig.marginLeft
    ).apply {
        printHeader(receiptConfig.header)
        writeBanner('*', getTransactionTypeString().uppercase(Locale.ROOT))
        writeLine(null, (if (receiptData.isApproved) text.approved else text.declined).uppercase(Locale.ROOT), null)
        writeBlankLine()
        col2Offset = 18
        write2Column(text.terminalId.uppercase(Locale.ROOT), receiptData.terminalId)
        write2Column(text.transDate.uppercase(Locale.ROOT),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", receiptData.receiptLocale).format(receiptData.transactionDate))
        write2Column(text.accountNum.uppercase(Locale.ROOT), receiptData.maskedCardNumber)
        write2Column(text.authCode.uppercase(Locale.ROOT),
            if (receiptData.approvalCode.isNotEmpty()) receiptData.approvalCode else "******")
        writeBlankLine()
        writeLine("${text.total.uppercase(Locale.ROOT)}:", null, "$" + receiptData.transactionTotal)
        receiptData.accountBalance?.takeIf { it.isNotEmpty() }?.let {
            writeLine("${text.availableBalance.uppercase(Locale.ROOT)}:", null, "$$it")
        }
        receiptData.receiptMessages?.forEach { writeLine(it.uppercase(Locale.ROOT), null, null) }
        writeBlankLine()
        printFooter(receiptConfig.footer)
    }.toString()

    private fun getTransactionTypeString(): String {
        when (receiptData.giftCardCreditTransType) {
            CreditServiceTransType.ACTIVATE -> return text.activate
            CreditServiceTransType.ISSUE -> return text.issue
            CreditServiceTransType.RELOAD -> return text.reload
            else -> {}
        }
        when (receiptData.giftCardAuthTransType) {
            AuthServiceTransType.CASHOUT -> return text.cashout
            AuthServiceTransType.INQUIRY -> return text.inquiry
            AuthServiceTransType.DEACTIVATE -> return text.deactivate
            else -> {}
        }
        return when (receiptData.transactionType) {
            TransactionType.PURCHASE -> text.purchase
            TransactionType.AUTHORIZATION -> text.authorization
            TransactionType.RETURN -> text.`return`
            else -> ""
        }
    }

    override fun printString(): String = receiptString

    override fun printList(): List<String> = receiptString.split('\n')

    override fun receiptData(): ReceiptData = receiptData
}
