package com.valrefen.fcc

import com.valrefen.logger.Logger
import com.valrefen.network.freeway.SecretString
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.models.CardData
import com.valrefen.network.freeway.models.CardType
import com.valrefen.network.freeway.models.DccPaymentRequestData
import com.valrefen.network.freeway.models.NetworkData
import com.valrefen.network.freeway.models.PosData
import com.valrefen.network.freeway.models.PosEncryptionMode
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.network.freeway.models.PosMsrType
import com.valrefen.network.freeway.models.YesNoParam
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.InteracData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PoiCardType

/**
 * Converts poi-lib models into their equivalent Freeway types
 */
internal class PaymentRequestToFreewayConverter(
    private val paymentData: PaymentData,
    private val generalConfig: FccGeneralConfig,
    private val req: TransactionRequest?,
    private val cardData: CardData?,
    private val registerNumber: Int?,
    private val logger: Logger
) {

    /**
     * Create PosData using the poi-lib model
     */
    fun convertPaymentToPosData(): PosData {
        // Gift cards read without encryption get plain track2 and a card-present flag; every other
        // card gets the encryption fields. Both branches start from the request's own PosData when
        // one was supplied, so its values survive unless overwritten here.
        // valueOf on the uppercased entry mode throws IllegalArgumentException if the string
        // matches no enum constant, as do the encMode and msrType lookups below.
        val posDataBuilder = if (isUnencryptedGiftCard(paymentData.cardData)) {
            // raw card data gift card
            (req?.pos()?.toBuilder() ?: PosData.builder())
                .track2(paymentData.cardData.rawCardData()?.track2Data?.let { SecretString(it) })
                .entryMode(PosEntryModeType.valueOf(paymentData.cardData.entryMode().uppercase()))
                .cardPresent(if (paymentData.cardData.entryMode() == "keyed") YesNoParam.NO else YesNoParam.YES)
        } else {
            // Populate with supplied PosData first
            (req?.pos()?.toBuilder() ?: PosData.builder())
                .trackKsn(paymentData.cardData.ksn()?.let { SecretString(it) })
                .entryMode(PosEntryModeType.valueOf(paymentData.cardData.entryMode().uppercase()))
                .encMode(PosEncryptionMode.valueOf(paymentData.cardData.encryptionMode().uppercase()))
                .msrType(PosMsrType.valueOf(paymentData.cardData.msrType().uppercase()))
        }
        // A missing register number is only logged; the PosData is still built without one.
        registerNumber?.let {
            posDataBuilder.registerNumber(it)
        } ?: run {
            logger.w("Cannot create register number from device! Please pass one into your requests.")
        }
        // Each encrypted track is set only when present, so a null never replaces a value already
        // copied from the request's PosData.
        paymentData.cardData.encryptedTrack1()?.let {
            posDataBuilder.track1e(SecretString(it))
        }
        paymentData.cardData.encryptedTrack2()?.let {
            posDataBuilder.track2e(SecretString(it))
        }
        paymentData.cardData.encryptedTrackCombined()?.let {
            posDataBuilder.tracke(SecretString(it))
        }
        if (paymentData.hasChipData()) {
            posDataBuilder.chipData(SecretString(paymentData.base64ChipData))
        }
        // Only BrandNotPresent and Technical map to a fallback reason code; any other mode leaves
        // fallbackReason untouched.
        paymentData.fallbackMode?.let {
            when (it) {
                FallbackMode.BrandNotPresent -> posDataBuilder.fallbackReason("B")
                FallbackMode.Technical -> posDataBuilder.fallbackReason("T")
                else -> Unit
            }
        }
        return posDataBuilder.build()
    }

    /**
     * Create CardData using the poi-lib model
     */
    fun convertPaymentToCardData(): CardData {
        // Starts from the caller's CardData when given, so fields not set below keep the caller's
        // values.
        val cardDataBuilder = cardData?.toBuilder() ?: CardData.builder()
        val paymentCardData = paymentData.cardData
        // An unencrypted gift card is forced to GIFT_CARD and gets no account type or expiry date.
        if (isUnencryptedGiftCard(paymentCardData)) {
            // raw card data gift card
            cardDataBuilder.cardType(CardType.GIFT_CARD)

        } else {
            // Account type is sent only in Interac mode; otherwise null is set explicitly,
            // clearing any account type copied from the supplied CardData.
            cardDataBuilder.accountType(
                if (paymentData.interacData?.interacMode == true) paymentData.interacData.accountType.value else null
            )
            cardDataBuilder.cardType(getCardType())
            // YYMM, as the Java builder's expiryDate(String) reads it (Kotlin sees only the generated setters)
            paymentData.cardData.expiryDate()?.takeIf { it.length == 4 && it != "0000" }?.let {
                cardDataBuilder.expirationYear(it.substring(0, 2).toInt()).expirationMonth(it.substring(2).toInt())
            }
        }
        // The cardholder name is included only when the config allows it and the card supplied
        // one.
        if (generalConfig.sendCardholderName) {
            paymentData.cardData.cardHolderName()?.let { name ->
                cardDataBuilder.nameOnCard(name)
            }
        }
        // PIN block and PIN KSN are added together, only when PIN data exists.
        return paymentData.pinData?.let {
            cardDataBuilder
                .pinBlock(SecretString(it.pinBlock()))
                .pinKsn(SecretString(it.pinKsn()))
                .build()
        } ?: run {
            cardDataBuilder.build()
        }
    }

    /**
     * Translate DCC data from the payment into an equivalent `DccPaymentRequestData` instance.
     */
    fun convertPaymentToDccData(): DccPaymentRequestData? {
        // No DCC data, or the user never made a choice, yields null so no DCC section is sent; a
        // choice to decline still sends enabled = NO.
        val dccSelectionData = paymentData.dccSelectionData ?: return null
        return if (dccSelectionData.userMadeSelection()) {
            DccPaymentRequestData.builder()
                .enabled(dccSelectionData.userOptedIn().toYesNoParam())
                .exchangeRate(dccSelectionData.rates.rate)
                .foreignAmount(dccSelectionData.rates.foreignAmount)
                .hostData(dccSelectionData.rates.hostData)
                .foreignCurrency(dccSelectionData.rates.foreignCurrency)
                .build()
        } else {
            null
        }
    }

    /**
     * Translate network data (Interac MAC) from the payment into an equivalent `NetworkData`
     * instance.
     */
    fun convertPaymentToNetworkData(): NetworkData? {
        return convertPaymentToNetworkData(paymentData.interacData)
    }

    private fun getCardType(): CardType {
        // An accepted DCC offer overrides the card's own type with CREDIT.
        return if (paymentData.dccSelectionData?.userOptedIn() == true) {
            // DCC is approved, always CREDIT for processing
            CardType.CREDIT
        } else {
            // A card with no reported type is treated as CREDIT.
            val cardType = paymentData.cardData.cardType() ?: return CardType.CREDIT
            when (cardType) {
                PoiCardType.CREDIT -> CardType.CREDIT
                PoiCardType.DEBIT -> CardType.DEBIT
                PoiCardType.GIFT_CARD -> CardType.GIFT_CARD
            }
        }
    }

    /**
     * True only for a gift card whose data is not encrypted; encrypted gift cards take the normal
     * encrypted path.
     */
    private fun isUnencryptedGiftCard(cardData: com.valrefen.poilib.CardData): Boolean {
        return !cardData.isEncrypted() && cardData.cardType() == PoiCardType.GIFT_CARD
    }

    companion object {
        fun convertPaymentToNetworkData(data: InteracData?): NetworkData? {
            // NetworkData is built only in Interac mode; a null InteracData or non-Interac payment
            // gives null.
            return if (data?.interacMode == true) {
                NetworkData.builder()
                    .mac(data.macBlock)
                    .hostControlData(data.hostControlData?.let { SecretString(it) })
                    .posSeqNum(data.interacSequenceNumber)
                    .build()
            } else {
                null
            }
        }
    }
}
