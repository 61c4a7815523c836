/*
 * Builds a US/Canada text receipt once, during construction, by driving a single ReceiptFormatter
 * through header, banner, approval line, basic data, then optional gift-card, Interac, totals,
 * PIN, DCC, EMV and signature sections, and the footer. Each section reads receiptData and
 * receiptConfig and writes into the same formatter, so call order is print order, and sections
 * change the shared col2Offset before their two-column rows. Card-not-present transactions skip
 * the Interac, PIN, DCC and EMV sections. The finished text is kept in receiptString, which
 * printString returns and printList splits into lines.
 */
package com.valrefen.fcc.receipt

import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.host.AccountType
import com.valrefen.poilib.util.StringUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val AUTH_CODE_PLACEHOLDER = "******"
private const val CARD_ISSUER_VISA = "VISA"

class UsCanadaReceiptResponseFormatter(
    private val receiptData: ReceiptData,
    private val receiptConfig: ReceiptConfig
) :
    ReceiptResponseFormatter {

    companion object {
        /**
         * Matches a bracketed run of word characters, such as "[MARGIN]" or "[Margin]"; the
         * replacer decides which matches are real placeholders.
         */
        private val DCC_DISCLAIMER_ITEMS_REGEX = Regex("(\\[\\w+])")

        internal fun fillDisclaimerPlaceholders(disclaimer: String, ratesData: DccRatesData): String {
            val disclaimerItemReplacer = UsCanadaReceiptResponseFormatterCompanionFillDisclaimerPlaceholdersClosure(ratesData)
            // A disclaimer "Margin of [margin]%" becomes "Margin of " plus rates.margin plus "%",
            // while an unknown tag such as "[RATE]" stays as written.
            return disclaimer.replace(DCC_DISCLAIMER_ITEMS_REGEX, disclaimerItemReplacer)
        }
    }

    // receipt label -> EMV tag number
    private val emvHashMap: HashMap<String, Int> = hashMapOf(
        "AID" to 132,
        "TVR" to 149,
        "IAD" to 40720,
        "TSI" to 155,
        "ARC" to 138,
        "AC" to 40742,
        "CVM" to 40756
    )

    // EMV tag numbers printed on a chip decline
    private var emvDeclineTags = arrayOf(
        80,
        130,
        149,
        154,
        156,
        24362,
        24372,
        40706,
        40707,
        40711,
        40717,
        40718,
        40719,
        40722,
        40730,
        40742,
        40743,
        40756,
        40758,
        40759
    )
    /**
     * Declared above receiptString because property initializers run top to bottom; the builder
     * below reads text, emvHashMap and emvDeclineTags, which would still be null if declared after
     * it.
     */
    private val text = ReceiptText(receiptData.receiptLocale)

    /**
     * Computed once at construction, so receiptData must be complete by then; printString and
     * printList never rebuild it.
     */
    private val receiptString: String =
        ReceiptFormatter(
            receiptConfig.width,
            receiptConfig.marginRight,
            receiptConfig.marginLeft
        ).apply {
            // HEADER //

            printHeader(receiptConfig.header)

            // Empty when no transaction type is known, which gives a banner with no title.
            val transTypeString = getTransactionTypeString()

            writeBanner('*', transTypeString.uppercase(Locale.ROOT))

            writeApprovedDeclined(this)

            writeBlankLine()

            writeBlankLine()

            // BASIC DATA //

            writeBasicReceiptData(this)

            // GIFT CARDS DATA (if applicable) //

            writeGiftCardDataIfNeeded(this)

            // INTERAC DATA (if applicable) //
            if (receiptData.cardNotPresentTransaction) {
                // Card-not-present receipts print only totals here, framed by blank lines, and get
                // no PIN, DCC or EMV sections.
                writeBlankLine()
                writeTotalAmounts(this)
                writeBlankLine()
            } else {
                writeInteracDataIfNeeded(this)
                writeBlankLine()
                // TOTAL AMOUNTS //
                writeTotalAmounts(this)
                writeBlankLine()

                // other merchant info and EMV data goes here

                writePinVerifiedIfNeeded(this)

                // DCC DATA (if applicable) //
                writeDccInfoIfNeeded(this)

                // EMV DATA (if applicable) //
                writeEmvDataIfNeeded(this)
            }

            // SIGNATURE (if applicable) //
            writeSignatureIfNeeded(this)

            // FOOTER //
            printFooter(receiptConfig.footer)
        }.toString()

    /**
     * Gift-card service types take precedence over the general transaction type. For example, a
     * gift card with credit type RELOAD prints the reload text even when transactionType is
     * PURCHASE. Gift-card types not listed fall through to the general type.
     */
    private fun getTransactionTypeString(): String {
        if (receiptData.isGiftCard) {
            receiptData.giftCardCreditTransType?.let {
                when (it) {
                    CreditServiceTransType.ACTIVATE -> return text.activate
                    CreditServiceTransType.ISSUE -> return text.issue
                    CreditServiceTransType.RELOAD -> return text.reload
                    else -> {}
                }
            }
            receiptData.giftCardAuthTransType?.let {
                when (it) {
                    AuthServiceTransType.CASHOUT -> return text.cashout
                    AuthServiceTransType.INQUIRY -> return text.inquiry
                    AuthServiceTransType.DEACTIVATE -> return text.deactivate
                    else -> {}
                }
            }
        }
        // With no transactionType, this returns an empty string rather than null.
        return receiptData.transactionType?.let {
            when (it) {
                TransactionType.PURCHASE -> text.purchase
                TransactionType.AUTHORIZATION -> text.authorization
                TransactionType.RETURN -> text.`return`
                else -> ""
            }
        } ?: ""
    }

    /**
     * Writes string 'APPROVED' or 'DECLINED' on the
     * receipt depending on transaction result
     */
    private fun writeApprovedDeclined(receiptFormatter: ReceiptFormatter) {
        receiptFormatter.apply {
            if (receiptData.isApproved) {
                writeLine(
                    null,
                    text.approved.uppercase(Locale.ROOT),
                    null
                )
            } else {
                writeLine(
                    null,
                    text.declined.uppercase(Locale.ROOT),
                    null
                )
            }
        }
    }

    /**
     * Writes the basic transaction details to the receipt
     */
    private fun writeBasicReceiptData(receiptFormatter: ReceiptFormatter) {
        receiptFormatter.apply {
            // Scanned entry is the only case in which the network name is printed first and, for
            // card-not-present, the real masked number is shown.
            val masked = receiptData.freewayCardEntry == PosEntryModeType.SCANNED

            // Sets the value column for the rows below; the EMV sections later change it to 5 and
            // 13 on the same formatter.
            col2Offset = 18

            if (masked) {
                writeLine(receiptData.network, null, null)
            }

            write2Column(text.terminalId.uppercase(Locale.ROOT), receiptData.terminalId)

            write2Column(text.transDate.uppercase(Locale.ROOT), formatDate(receiptData.transactionDate))

            write2Column(text.transType.uppercase(Locale.ROOT), getTransactionTypeString().uppercase(Locale.ROOT))

            if (receiptData.cardNotPresentTransaction) {
                // Card-not-present receipts print six asterisks in place of the card type.
                write2Column(text.cardType.uppercase(Locale.ROOT), StringUtil.repeat('*', 6))

                write2Column(text.cardEntry.uppercase(Locale.ROOT), getEntryMode().uppercase(Locale.ROOT))

                // Sixteen asterisks unless the card was scanned, in which case the masked number
                // is printed.
                write2Column(
                    text.accountNum.uppercase(Locale.ROOT),
                    if (masked) receiptData.maskedCardNumber else StringUtil.repeat(
                        '*',
                        16
                    )
                )

                // An empty approval code is printed as six asterisks.
                write2Column(
                    text.authCode.uppercase(Locale.ROOT),
                    if (receiptData.approvalCode.isNotEmpty()) receiptData.approvalCode else "******"
                )
            } else {
                // A debit card prints its type alone. Any other card prints the issuer, or the
                // uppercased unknown text, followed by the type, and the result is trimmed. Issuer
                // "VISA" with an empty type gives "VISA", and a null issuer with type "CREDIT"
                // gives the unknown text plus " CREDIT".
                val cardTypeString = when {
                    receiptData.cardType.equals(
                        "debit",
                        ignoreCase = true
                    ) -> receiptData.cardType.trim()
                    else -> ("${receiptData.cardIssuer ?: text.unknown.uppercase(Locale.ROOT)} ${receiptData.cardType}").trim()
                }
                write2Column(text.cardType.uppercase(Locale.ROOT), cardTypeString)

                write2Column(text.cardEntry.uppercase(Locale.ROOT), getEntryMode().uppercase(Locale.ROOT))

                write2Column(
                    text.accountNum.uppercase(Locale.ROOT),
                    receiptData.maskedCardNumber
                )

                write2Column(
                    text.authCode.uppercase(Locale.ROOT),
                    if (receiptData.approvalCode.isNotEmpty()) receiptData.approvalCode else "******"
                )
            }
        }
    }

    /**
     * Writes EMV information to the receipt if present
     */
    private fun writeEmvDataIfNeeded(receiptFormatter: ReceiptFormatter) {
        receiptFormatter.apply {
            // Runs only for card-present transactions with chip data.
            if (receiptData.hasChipData) {
                writeBanner('*', "EMV ${getTransactionTypeString().uppercase(Locale.ROOT)}")
                // tag 80 is the application label
                writeLine("${text.appLabel.uppercase(Locale.ROOT)}:", null, receiptData.tagMap?.get(80)?.textValue?.uppercase(Locale.ROOT) ?: "")
                if (receiptData.network.isNotEmpty()) {
                    writeLine("${text.networkLabel.uppercase(Locale.ROOT)}:", null, receiptData.network)
                }
                // Chip declines are attributed to the card; everything else is attributed to the
                // issuer.
                writeLine("${text.mode.uppercase(Locale.ROOT)}:", null, if (receiptData.isChipDecline) text.card else text.issuer)
                col2Offset = 5
                // emvHashMap is a HashMap, so rows follow its iteration order, not the listed
                // order; a tag missing from tagMap prints an empty value.
                emvHashMap.forEach { (key, value) ->
                    write2Column(key, receiptData.tagMap?.get(value)?.textValue?.uppercase(Locale.ROOT) ?: "")
                }
                writeBlankLine()
                // Prints only when isChipDecline is set, after the blank line above.
                writeEmvDeclineDataIfNeeded(this)
            }
        }
    }

    private fun writeGiftCardDataIfNeeded(receiptFormatter: ReceiptFormatter) {
        receiptFormatter.apply {
            if (receiptData.isGiftCard) {
                // A balance is printed only when it is present and non-empty.
                receiptData.accountBalance?.let {
                    if (it.isNotEmpty()) {
                        write2Column(text.availableBalance.uppercase(Locale.ROOT), printAmount(it))
                    }
                }
            }

            // Checked independently of isGiftCard and compared case-sensitively, so only the exact
            // network "GIVEX" prints the receipt messages.
            if (receiptData.network == "GIVEX") {
                writeBlankLine()
                receiptData.receiptMessages?.forEach {
                    writeLine(it.uppercase(Locale.ROOT), null, null)
                }
            }
        }
    }

    private fun writeInteracDataIfNeeded(receiptFormatter: ReceiptFormatter) {
        receiptFormatter.apply {
            if (receiptData.interacMode) {
                // Account types other than checking and savings print an empty value.
                val accountTypeString = when (receiptData.accountType) {
                    AccountType.CHECKING -> text.chequing
                    AccountType.SAVINGS -> text.savings
                    else -> ""
                }
                write2Column(text.accountType.uppercase(Locale.ROOT), accountTypeString.uppercase(Locale.ROOT))
                write2Column(text.sequenceNum.uppercase(Locale.ROOT), receiptData.posSequenceNum)
                write2Column(text.traceNum.uppercase(Locale.ROOT), receiptData.traceNumber)
                // A null or empty bank response code is printed as "00".
                val responseCode = receiptData.bankResponseCode.let {
                    if (StringUtil.isNullOrEmpty(it)) "00" else it
                }
                writeLine("${text.responseCode.uppercase(Locale.ROOT)}:", null, responseCode)
            }
        }
    }

    private fun writeTotalAmounts(receiptFormatter: ReceiptFormatter) {
        receiptFormatter.apply {
            val subtotal = receiptData.transactionSubtotal
            val gratuity = receiptData.transactionGratuity
            // Subtotal and gratuity appear only when both are present; the total is always
            // printed.
            if (subtotal != null && gratuity != null) {
                writeLine("${text.subtotal.uppercase(Locale.ROOT)}:", null, printAmount(subtotal))

                writeLine("${text.gratuity.uppercase(Locale.ROOT)}:", null, printAmount(gratuity))
            }
            writeLine("${text.total.uppercase(Locale.ROOT)}:", null, printAmount(receiptData.transactionTotal))
        }
    }

    private fun writeDccInfoIfNeeded(receiptFormatter: ReceiptFormatter) {
        receiptFormatter.apply {
            if (receiptData.isDccElected) {
                // With DCC elected but no rates, nothing from this section is printed.
                val rates = receiptData.dccData?.rates
                if (rates != null) {
                    // The local currency comes from the prompt data when present, otherwise from
                    // the configured currency code.
                    writeKeyValue("Exchange Rate", "1 ${rates.promptData?.merchantLocalCurrencyAlpha ?: receiptConfig.currencyCode} = ${rates.rate} ${rates.foreignCurrencyAlpha}")
                    writeKeyValue("Rate includes", " ${rates.margin}% margin")
                    writeKeyValue("Transaction Currency", "${rates.foreignCurrencyAlpha} ${rates.foreignAmount}")
                    writeBlankLine()

                    // Authorizations use the pre-auth disclaimer, and purchases choose one by
                    // uppercased issuer. Returns or a missing type get no disclaimer text.
                    val disclaimerRawText = when (receiptData.transactionType) {
                        TransactionType.AUTHORIZATION -> receiptConfig.dccPreAuthDisclaimer
                        TransactionType.PURCHASE -> when (receiptData.cardIssuer?.uppercase(Locale.ROOT)) {
                            "VISA" -> receiptConfig.dccVSDisclaimer
                            "MASTERCARD" -> receiptConfig.dccMCDisclaimer
                            else -> receiptConfig.dccDefaultDisclaimer
                        }
                        else -> null
                    }
                    disclaimerRawText?.let {
                        val preparedText = fillDisclaimerPlaceholders(disclaimerRawText, rates)
                        writeTextBlock(
                            preparedText,
                            ReceiptFormatter.Alignment.LEFT
                        )
                    }
                }
            }
        }
    }

    override fun printString(): String = receiptString

    /**
     * Each newline in the built receipt starts a new list element.
     */
    override fun printList(): List<String> = receiptString.split('\n')

    override fun receiptData(): ReceiptData = receiptData

    private fun writeEmvDeclineDataIfNeeded(receiptFormatter: ReceiptFormatter) {
        receiptFormatter.apply {
            if (receiptData.isChipDecline) {
                writeLine(null, text.declined.uppercase(Locale.ROOT), null)
                writeDashRule()
                writeLine(null, text.emvOfflineData.uppercase(Locale.ROOT), null)
                // Wider label column because tag labels are longer than the EMV labels above.
                col2Offset = 13
                // Each label is the tag text plus the uppercase hex of the decimal tag, so tag 80
                // prints as the tag text followed by "50". Missing tags print an empty value.
                emvDeclineTags.forEach { tag ->
                    val tagString = "${text.tag} ${Integer.toHexString(tag).uppercase(Locale.ROOT)}"
                    write2Column(
                        tagString,
                        receiptData.tagMap?.get(tag)?.textValue?.uppercase(Locale.ROOT) ?: ""
                    )
                }
                // terminal action codes: default, denial, online
                write2Column(
                    text.tacDefault.uppercase(Locale.ROOT),
                    receiptData.tagMap?.get(57091)?.textValue
                )
                // The terminal action code values are printed as stored, without the uppercasing
                // used in the tag list above, and are null when tagMap lacks them.
                write2Column(
                    text.tacDenial.uppercase(Locale.ROOT),
                    receiptData.tagMap?.get(57092)?.textValue
                )
                write2Column(
                    text.tacOnline.uppercase(Locale.ROOT),
                    receiptData.tagMap?.get(57093)?.textValue
                )

                writeDashRule()
                writeBlankLine()
            }
        }
    }

    private fun writePinVerifiedIfNeeded(receiptFormatter: ReceiptFormatter) {
        receiptFormatter.apply {
            // Both PIN methods print the same PIN-verified line; signature and no-CVM print
            // nothing.
            if (receiptData.cvmMethod == CvmMethod.ONLINE_PIN || receiptData.cvmMethod == CvmMethod.OFFLINE_PIN)
            {
                writeLine(null, text.pinVerified.uppercase(Locale.ROOT), null)
                writeBlankLine()
            }
        }
    }

    private fun writeSignatureIfNeeded(receiptFormatter: ReceiptFormatter) {
        receiptFormatter.apply {
            // The receipt data must ask for a signature line and the config must allow it; gift
            // cards never get one.
            if (receiptData.showSignatureLine && receiptConfig.printSignatureLine) {
                if (!receiptData.isGiftCard) {
                    writeSignatureLine(null)
                    writeLine(null, text.signature.uppercase(Locale.ROOT), null)
                    writeBlankLine()
                    writeTextBlock(receiptConfig.signatureDisclaimer, ReceiptFormatter.Alignment.LEFT)
                    writeBlankLine()
                }
            }
        }
    }

    /**
     * The caller uppercases the result. A null entry mode gives an empty string, and entry modes
     * not handled below print their enum name.
     */
    private fun getEntryMode(): String {
        if (receiptData.freewayCardEntry != null) {
            when (receiptData.freewayCardEntry) {
                PosEntryModeType.ICC -> {
                    return text.chip
                }
                // The issuer check is case-sensitive, so "VISA" in the issuer name adds a "VISA "
                // prefix, while a null issuer or any other issuer gets the plain contactless text.
                PosEntryModeType.RICC, PosEntryModeType.RFID -> {
                    receiptData.cardIssuer?.let { issuer ->
                        return if (issuer.contains("VISA")) {
                            "VISA ${text.contactless}"
                        } else {
                            text.contactless
                        }
                    }
                    return text.contactless
                }
                PosEntryModeType.KEYED -> {
                    return text.manual
                }
                PosEntryModeType.SCANNED -> return text.scanned
                PosEntryModeType.SWIPED ->
                    return when (receiptData.fallbackMode) {
                        // Swiped fallback adds "-B" or "-T" after the fallback text, giving for
                        // example the fallback text, "-B ", then the swiped text.
                        FallbackMode.BrandNotPresent -> "${text.fallback}-B ${text.swiped}"
                        FallbackMode.Technical -> "${text.fallback}-T ${text.swiped}"
                        else -> text.swiped
                    }
                else -> {}
            }
        }
        return receiptData.freewayCardEntry?.name ?: ""
    }

    private fun formatDate(date: Date): String {
        // Creates a new formatter on each call with a 24-hour pattern, using the receipt locale
        // and the JVM default time zone.
        val dateFormat = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            receiptData.receiptLocale
        )
        return dateFormat.format(date)
    }

    private fun printAmount(amount: String): String {
        // In "$$amount" the first "$" is a literal, so "12.50" prints as "$12.50", or as "USD
        // $12.50" in Interac mode when currencyCode is "USD".
        return if (receiptData.interacMode) "${receiptConfig.currencyCode} $$amount" else "$$amount"
    }
}
