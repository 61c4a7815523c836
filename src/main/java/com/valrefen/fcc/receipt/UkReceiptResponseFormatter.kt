/*
 * Renders a UK-style card receipt as plain text once, at construction, from a ReceiptData and a
 * ReceiptConfig. The init block drives one shared ReceiptFormatter through a fixed sequence of
 * private writer steps: header, terminal and date rows, chip or scheme data, card data,
 * transaction-type banner, approval result, amounts, PIN note, DCC details, signature area, and
 * footer. Each step reads receiptData and uses the localized labels from text. Some steps change
 * the formatter's col2Offset, and the new value carries into the steps that follow. The finished
 * string is stored, so printString and printList never rebuild it.
 */
package com.valrefen.fcc.receipt

import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.dcc.DccRatesData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UkReceiptResponseFormatter(
    private val receiptData: ReceiptData,
    private val receiptConfig: ReceiptConfig
) : ReceiptResponseFormatter {

    /**
     * Maps each printed EMV row label to the tag it reads from tagMap. Because this is a HashMap,
     * its iteration order is not guaranteed, so the rows may not appear in the order written here.
     */
    private val emvHashMap = hashMapOf("AID" to 0x84, "TVR" to 0x95, "IAD" to 0x9F10,
        "TSI" to 0x9B, "ARC" to 0x8A, "PSN" to 0x5F34, "CVM" to 0x9F34)

    /**
     * Tags dumped row by row in the offline-data block when a chip decline is printed, in this
     * array's order.
     */
    private var emvDeclineTags = arrayOf(0x50, 0x82, 0x95, 0x9A, 0x9C, 0x5F2A, 0x5F34, 0x9F02, 0x9F03, 0x9F07, 0x9F0D,
        0x9F0E, 0x9F0F, 0x9F12, 0x9F1A, 0x9F26, 0x9F27, 0x9F34, 0x9F36, 0x9F37)

    private val text = ReceiptText(receiptData.receiptLocale)

    /**
     * Set only in init, which runs the whole render once.
     */
    private val receiptString: String

    /**
     * The order of these calls is the order of sections on the receipt. Steps that set col2Offset
     * affect every later step that writes two-column rows.
     */
    init {
        val formatter = ReceiptFormatter(
            width = receiptConfig.width,
            marginRight = receiptConfig.marginRight,
            marginLeft = receiptConfig.marginLeft)

        formatter.printHeader(receiptConfig.header)
        formatter.writeBlankLine()
        formatter.writeBlankLine()
        writeBasicReceiptData(formatter)
        writeEmvDataIfNeeded(formatter)
        writeCardData(formatter)
        formatter.writeBlankLine()
        writeTransactionType(formatter)
        formatter.writeBlankLine()
        writeApprovedDeclined(formatter)
        writeTotalAmounts(formatter)
        formatter.writeBlankLine()
        writePinVerifiedIfNeeded(formatter)
        writeDccInfoIfNeeded(formatter)
        writeSignatureIfNeeded(formatter)
        formatter.printFooter(receiptConfig.footer)

        receiptString = formatter.toString()
    }

    override fun printString() = receiptString

    /**
     * Splits the stored text on '\n' only, so each element is one printed line.
     */
    override fun printList() = printString().split('\n')

    override fun receiptData() = receiptData

    /**
     * Maps the card entry type to a label. For a swiped card, the fallback mode adds a suffix, for
     * example the fallback label followed by "-B" and then the swiped label. Any other entry type
     * prints its enum name, and a null entry type prints "".
     */
    private fun getEntryMode(): String {
        when (receiptData.freewayCardEntry) {
            PosEntryModeType.KEYED -> return text.manual
            PosEntryModeType.SCANNED -> return text.scanned
            PosEntryModeType.SWIPED -> {
                when (receiptData.fallbackMode) {
                    FallbackMode.BrandNotPresent -> return "${text.fallback}-B ${text.swiped}"
                    FallbackMode.Technical -> return "${text.fallback}-T ${text.swiped}"
                    else -> return text.swiped
                }
            }
            PosEntryModeType.ICC -> return text.chip
            PosEntryModeType.RICC -> return text.nfcChip
            PosEntryModeType.RFID -> return text.rfid
            else -> return receiptData.freewayCardEntry?.name ?: ""
        }
    }

    /**
     * Gift cards try the credit transaction type first and then the auth transaction type. If
     * neither matches a listed case, the general transactionType is used. With no match at all the
     * result is "", and the banner then carries no text.
     */
    private fun getTransactionTypeString(): String {
        if (receiptData.isGiftCard) {
            receiptData.giftCardCreditTransType?.let {
                when (it) {
                    CreditServiceTransType.ISSUE -> return text.issue
                    CreditServiceTransType.RELOAD -> return text.reload
                    CreditServiceTransType.ACTIVATE -> return text.activate
                    else -> {}
                }
            }
            receiptData.giftCardAuthTransType?.let {
                when (it) {
                    AuthServiceTransType.CASHOUT -> return text.cashout
                    AuthServiceTransType.DEACTIVATE -> return text.deactivate
                    AuthServiceTransType.INQUIRY -> return text.inquiry
                    else -> {}
                }
            }
        }
        receiptData.transactionType?.let {
            when (it) {
                TransactionType.PURCHASE -> return text.purchase
                TransactionType.AUTHORIZATION -> return text.authorization
                TransactionType.RETURN -> return text.`return`
                else -> return ""
            }
        }
        return ""
    }

    /**
     * On a decline, the reason, if present, is written above the DECLINED line.
     */
    private fun writeApprovedDeclined(formatter: ReceiptFormatter) {
        if (receiptData.isApproved) {
            formatter.writeLine(null, text.approved.uppercase(Locale.ROOT), null)
        } else {
            receiptData.declineReason?.let { formatter.writeLine(null, it, null) }
            formatter.writeLine(null, text.declined.uppercase(Locale.ROOT), null)
        }
    }

    /**
     * Sets col2Offset to 18 for the label/colon/value rows written here and in later steps, until
     * another step changes it.
     */
    private fun writeBasicReceiptData(formatter: ReceiptFormatter) {
        formatter.col2Offset = 18

        formatter.writeLine(text.cardAcceptor.uppercase(Locale.ROOT),
            ":", this.receiptData.merchantNumber)
        formatter.writeLine(text.terminalId.uppercase(Locale.ROOT),
            ":", this.receiptData.maskedTerminalId)
        formatter.writeLine(text.transDate.uppercase(Locale.ROOT),
            ":", formatDate(this.receiptData.transactionDate))
        formatter.writeLine(text.transTime.uppercase(Locale.ROOT),
            ":", formatTime(this.receiptData.transactionDate))
    }

    /**
     * The entry mode value is uppercased along with its label.
     */
    private fun writeCardData(formatter: ReceiptFormatter) {
        formatter.writeLine(text.cardNumber.uppercase(Locale.ROOT),
            ":", this.receiptData.maskedCardNumber)
        formatter.writeLine(text.expDate.uppercase(Locale.ROOT),
            ":", receiptData.expirationDate)
        formatter.writeBlankLine()
        formatter.writeBlankLine()
        formatter.writeLine(text.entryMode.uppercase(Locale.ROOT),
            ":", getEntryMode().uppercase(Locale.ROOT))
    }

    private fun writeTransactionType(formatter: ReceiptFormatter) {
        formatter.writeBanner('*',  getTransactionTypeString().uppercase(Locale.ROOT))
    }

    /**
     * Subtotal and gratuity rows appear only when both values are non-null, while the
     * approved-amount row is always written. The balance row needs a gift card and a non-empty
     * balance.
     */
    private fun writeTotalAmounts(formatter: ReceiptFormatter) {
        formatter.writeLine(text.authCode.uppercase(Locale.ROOT),
            ":", receiptData.authCode)
        if (receiptData.transactionSubtotal != null && receiptData.transactionGratuity != null) {
            formatter.writeLine(text.subtotal.uppercase(Locale.ROOT),
                ":", printAmount(receiptData.transactionSubtotal!!))
            formatter.writeLine(text.gratuity.uppercase(Locale.ROOT),
                ":", printAmount(receiptData.transactionGratuity!!))
        }
        formatter.writeLine(text.approvedAmount.uppercase(Locale.ROOT),
            ":", printAmount(receiptData.transactionTotal))
        if (receiptData.isGiftCard) {
            if (!receiptData.accountBalance.isNullOrEmpty()) {
                formatter.writeLine(text.availableBalance.uppercase(Locale.ROOT),
                    ":", printAmount(receiptData.accountBalance!!))
            }
        }
    }

    /**
     * Builds the currency-prefixed amount. In interac mode the result is the code, a space, then
     * "$" and the amount. Otherwise the code is compared in uppercase: "gbp" with "12.50" gives
     * "£12.50", and an unlisted code such as "CHF" gives "CHF 12.50", keeping the config's
     * original casing.
     */
    private fun printAmount(amount: String): String {
        if (receiptData.interacMode) return "${receiptConfig.currencyCode} $$amount"
        return when (receiptConfig.currencyCode.uppercase(Locale.ROOT)) {
            "EUR" -> "€$amount"
            "GBP" -> "£$amount"
            "USD" -> "$$amount"
            else -> "${receiptConfig.currencyCode} $amount"
        }
    }

    /**
     * A new SimpleDateFormat is built on each call, so no instance is shared; SimpleDateFormat is
     * not thread-safe. No time zone is set, so the JVM default zone applies.
     */
    private fun formatDate(date: Date): String {
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy", receiptData.receiptLocale)
        return dateFormatter.format(date)
    }

    private fun formatTime(time: Date): String {
        val timeFormatter = SimpleDateFormat("HH:mm:ss", receiptData.receiptLocale)
        return timeFormatter.format(time)
    }

    /**
     * Chip cards print an application label, preferring tag 9F12 when its text is non-empty and
     * otherwise using tag 50, or UNKNOWN. A row is written for each emvHashMap entry even when its
     * tag is absent, in which case the value is empty. Cards without chip data print only the
     * scheme name.
     */
    private fun writeEmvDataIfNeeded(formatter: ReceiptFormatter) {
        if (receiptData.hasChipData) {
            if (!receiptData.tagMap?.get(0x9F12)?.textValue.isNullOrEmpty()) {
                formatter.writeLine(text.appLabel.uppercase(Locale.ROOT), ":",
                    receiptData.tagMap?.get(0x9F12)?.textValue ?: text.unknown.uppercase(Locale.ROOT))
            } else {
                formatter.writeLine(text.appLabel.uppercase(Locale.ROOT), ":",
                    receiptData.tagMap?.get(0x50)?.textValue ?: text.unknown.uppercase(Locale.ROOT))
            }
            // A narrow offset for the short EMV labels. It stays in effect for the card-data rows
            // written next, unless the decline block changes it.
            formatter.col2Offset = 5
            for ((key, value) in emvHashMap) {
                val deviceValue = receiptData.tagMap?.get(value)?.textValue?.uppercase(Locale.ROOT).orEmpty()
                formatter.writeLine(key, ":", deviceValue)
            }
            writeEmvDeclineDataIfNeeded(formatter)
        } else {
            formatter.writeLine(text.schemeName.uppercase(Locale.ROOT),
                ":", receiptData.cardIssuer ?: text.unknown.uppercase(Locale.ROOT))
        }
    }

    /**
     * Runs only from the chip branch of writeEmvDataIfNeeded, so a decline block appears only when
     * hasChipData is also true.
     */
    private fun writeEmvDeclineDataIfNeeded(formatter: ReceiptFormatter) {
        if (receiptData.isChipDecline) {
            formatter.writeLine(null, text.declined.uppercase(Locale.ROOT), null)
            formatter.writeDashRule()
            formatter.writeLine(null, text.emvOfflineData.uppercase(Locale.ROOT), null)
            formatter.col2Offset = 13

            for (tagId in emvDeclineTags) {
                // The label is the tag in uppercase hex: 0x9F02 gives "9F02" and 0x50 gives "50".
                // A missing tag prints an empty value.
                formatter.write2Column("${text.tag} ${Integer.toHexString(tagId).uppercase(Locale.ROOT)}",
                    receiptData.tagMap?.get(tagId)?.textValue?.uppercase(Locale.ROOT).orEmpty())
            }

            // Unlike the tag rows, the three TAC rows pass the tag text as is, which may be null,
            // without uppercasing it.
            formatter.write2Column(
                text.tacDefault.uppercase(Locale.ROOT),
                receiptData.tagMap?.get(0xDF03)?.textValue)
            formatter.write2Column(
                text.tacDenial.uppercase(Locale.ROOT),
                receiptData.tagMap?.get(0xDF04)?.textValue)
            formatter.write2Column(
                text.tacOnline.uppercase(Locale.ROOT),
                receiptData.tagMap?.get(0xDF05)?.textValue)
            formatter.writeDashRule()
            formatter.writeBlankLine()
        }
    }

    /**
     * Only online or offline PIN produces the PIN-verified line. Every other CVM method writes
     * nothing.
     */
    private fun writePinVerifiedIfNeeded(formatter: ReceiptFormatter) {
        if (receiptData.cvmMethod == CvmMethod.ONLINE_PIN ||
            receiptData.cvmMethod == CvmMethod.OFFLINE_PIN) {
            formatter.writeLine(null, text.pinVerified.uppercase(Locale.ROOT), null)
            formatter.writeBlankLine()
        }
    }

    /**
     * Needs both a DCC election and non-null rates. The first row reads "1", then the merchant
     * local currency from promptData (or the config currency code when that is null), then "=",
     * the rate, and the foreign currency.
     */
    private fun writeDccInfoIfNeeded(formatter: ReceiptFormatter) {
        if (receiptData.isDccElected) {
            receiptData.dccData?.rates?.let { ratesData ->
                formatter.writeKeyValue(
                    "Exchange Rate", "1 ${ratesData.promptData?.merchantLocalCurrencyAlpha
                    ?: receiptConfig.currencyCode} = ${ratesData.rate} " +
                        "${ratesData.foreignCurrencyAlpha}")
                formatter.writeKeyValue("Rate includes", " ${ratesData.margin}% margin")
                formatter.writeKeyValue("Transaction Currency",
                    "${ratesData.foreignCurrencyAlpha} ${ratesData.foreignAmount}")
                formatter.writeBlankLine()
                // Picks the disclaimer by transaction type. Authorizations use the pre-auth text.
                // Purchases use the issuer, matched in uppercase: VISA, MASTERCARD, or the default
                // text. Other types, and a null transactionType, get no disclaimer.
                receiptData.transactionType?.let {
                    var disclaimer: String? = null
                    when (it) {
                        TransactionType.AUTHORIZATION -> {
                            disclaimer = receiptConfig.dccPreAuthDisclaimer
                        }
                        TransactionType.PURCHASE -> {
                            when(receiptData.cardIssuer?.uppercase(Locale.ROOT)) {
                                "VISA" -> {
                                    disclaimer = receiptConfig.dccVSDisclaimer
                                }
                                "MASTERCARD" -> {
                                    disclaimer = receiptConfig.dccMCDisclaimer
                                }
                                else -> {
                                    disclaimer = receiptConfig.dccDefaultDisclaimer
                                }
                            }
                        }
                        else -> {}
                    }
                    // Placeholders in the chosen disclaimer are filled from the same ratesData
                    // before it is written left-aligned.
                    disclaimer?.let { s ->
                        formatter.writeTextBlock(fillDisclaimerPlaceholders(s, ratesData), ReceiptFormatter.Alignment.LEFT)
                    }
                }
            }
        }
    }

    /**
     * The signature block needs three things: showSignatureLine on the receipt data,
     * printSignatureLine in the config, and a card that is not a gift card.
     */
    private fun writeSignatureIfNeeded(formatter: ReceiptFormatter) {
        if (receiptData.showSignatureLine) {
            if (this.receiptConfig.printSignatureLine && !receiptData.isGiftCard) {
                formatter.writeSignatureLine(null)
                formatter.writeLine(null, text.signature.uppercase(Locale.ROOT), null)
                formatter.writeBlankLine()
                formatter.writeTextBlock(receiptConfig.signatureDisclaimer, ReceiptFormatter.Alignment.LEFT)
                formatter.writeBlankLine()
            }
        }
    }

    companion object {

        /**
         * Matches a bracketed run of word characters, such as "[rate]", with the brackets included
         * in the match.
         */
        private val DCC_DISCLAIMER_ITEMS_REGEX = Regex("(\\[\\w+])")

        /**
         * Each regex match is replaced by whatever the closure returns for it, built with this
         * ratesData. Text outside the brackets is kept unchanged.
         */
        internal fun fillDisclaimerPlaceholders(disclaimer: String, ratesData: DccRatesData): String =
            DCC_DISCLAIMER_ITEMS_REGEX.replace(disclaimer, UkReceiptResponseFormatterCompanionFillDisclaimerPlaceholdersClosure(ratesData))
    }
}
