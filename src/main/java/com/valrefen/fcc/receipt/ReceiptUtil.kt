/*
 * Stateless helpers that turn raw transaction inputs into receipt choices: a chip tag's first byte
 * becomes a CvmMethod, the receipt format picks a formatter, language preferences become a Locale,
 * and a host response becomes a TransactionType.
 */
package com.valrefen.fcc.receipt

import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.poilib.chip.ChipTag
import java.util.Locale

object ReceiptUtil {
    private val supportedLanguages = arrayListOf("en", "fr", "es")

    fun getCvmMethod(tag: ChipTag): CvmMethod {
        // Only the first byte is read, so the value must hold at least one byte; unlisted bytes
        // fall to NO_CVM.
        return when (tag.value[0]) {
            0x1.toByte(), 0x44.toByte(), 0x4.toByte(), 0x41.toByte() -> CvmMethod.OFFLINE_PIN
            0x42.toByte(), 0x2.toByte() -> CvmMethod.ONLINE_PIN
            0x1E.toByte(), 0x5E.toByte() -> CvmMethod.SIGNATURE
            0x1F.toByte(), 0x5F.toByte() -> CvmMethod.NO_CVM
            else -> CvmMethod.NO_CVM
        }
    }

    fun getReceiptFormatter(receiptData: ReceiptData, receiptConfig: ReceiptConfig): ReceiptResponseFormatter {
        return when (receiptConfig.receiptFormat) {
            ReceiptFormat.US,
            ReceiptFormat.CA -> UsCanadaReceiptResponseFormatter(receiptData, receiptConfig)
            ReceiptFormat.UK -> UkReceiptResponseFormatter(receiptData, receiptConfig)
            ReceiptFormat.GIFTCARD -> GiftcardReceiptResponseFormatter(receiptData, receiptConfig)
        }
    }

    fun getCardLocale(hpPreferredLanguage: String?, posPreferredLanguage: String?): Locale {
        // Checked in two-letter chunks in order: "FREN" yields "fr" first and returns French.
        hpPreferredLanguage?.toLowerCase(Locale.ROOT)?.chunked(2)?.forEach {
            when (it) {
                Locale.FRENCH.language -> return Locale.FRENCH
                Locale.ENGLISH.language -> return Locale.ENGLISH
                "es" -> return Locale("es") // Locale has no constant for Spanish
            }
        }
        // Must match a supported code exactly, without lowercasing, so "FR" gives English.
        return if (posPreferredLanguage != null && supportedLanguages.contains(posPreferredLanguage)) {
            Locale(posPreferredLanguage)
        } else {
            Locale.ENGLISH
        }
    }

    internal fun getTransactionType(response: TransactionResponse?): TransactionType? {
        return when {
            // Capture data alongside auth data means purchase; auth alone means authorization; a
            // null response yields null.
            response?.authResponseData() != null -> {
                if (response.captureResponseData() != null) TransactionType.PURCHASE else TransactionType.AUTHORIZATION
            }
            response?.creditResponseData() != null -> TransactionType.RETURN
            else -> null
        }
    }
}
