/*
 * Turns a card reader's tag message into the payment layer's card data, choosing entry mode, KSN,
 * track 2 and PAN source by the reported card type. Chip and tap reads normalise track 2
 * equivalent data and split it with a regex, while swipes go through MsrTrackDataFormatter; both
 * then derive the BIN, online PIN data, card category and masked PAN in the same order. Two
 * internal constructors build an unencrypted instance from raw track data and a copy with a new
 * card type and PIN data. The overrides only return the stored fields or fixed values.
 */
package com.valrefen.rua.card

import com.valrefen.binmap.BinMap
import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.CardData
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.MsrTrackDataFormatter
import com.valrefen.poilib.util.Track2Data
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valnetia.roamreaderunifiedapi.constants.CardType
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import java.nio.charset.StandardCharsets

/**
 * POS entry mode value that is reported as the "rfid" entry mode.
 */
private const val RFID = "91"

/**
 * MSR type reported for RUA card data.
 */
public const val INGENICO_MSR = "ingenico"

public class RuaCardData : CardData, BasicCardData {
    private val serviceCode: String
    private val cardholderName: String
    private val track2e: String
    private val bin: String
    private val ksn: String
    private val expiryDate: String
    private val maskedCardNumber: String
    private val poiCardType: PoiCardType
    /**
     * One of "icc", "rfid", "ricc" or "swiped", set by the branch that built this instance.
     */
    private val entryMode: String
    /**
     * Non-null only when built by the raw-data constructor.
     */
    private val rawCardData: RawCardData?
    private val encrypted: Boolean
    public val pinData: RuaPinData?
    private val hasChip: Boolean
    /**
     * Feeds the debit check below and is carried over by the copy constructor; empty for raw track
     * data.
     */
    internal val applicationId: String

    public constructor(
        context: RuaContext,
        tags: RuaMessage,
        binmap: BinMap? = null,
        cardType: PoiCardType? = null
    ) {
        applicationId = tags[Parameter.ApplicationIdentifier].toString()
        cardholderName = tags[Parameter.CardHolderName].toString()
        val parsedCardType = tags[Parameter.CardType].toString()
        val msr: Track2Data = when (parsedCardType) {
            CardType.ContactEMV.name -> {
                entryMode = "icc"
                // A present OnGuardKSN tag wins and is hex-decoded and read as ASCII text;
                // otherwise the plain KSN tag is used unchanged.
                ksn = if (tags[Parameter.OnGuardKSN] != null) {
                    Hex.decode(tags[Parameter.OnGuardKSN].toString())
                        .toString(StandardCharsets.US_ASCII)
                } else {
                    tags[Parameter.KSN].toString()
                }
                // The Track2EquivalentData tag is preferred; only when its text is empty is the
                // Track2DataMasterCard tag used instead.
                track2e =
                    if (tags[Parameter.Track2EquivalentData].toString().isNotEmpty()) {
                        tags[Parameter.Track2EquivalentData].toString()
                            .formatTrack2EquivalentDataForFreeway()
                    } else {
                        tags[Parameter.Track2DataMasterCard].toString()
                            .formatTrack2EquivalentDataForFreeway()
                    }
                // parseTrack2EquivalentData reads the track2e field, so track2e must be assigned
                // before this call in each EMV branch.
                parseTrack2EquivalentData()
            }
            CardType.ContactlessEMV.name -> {
                // Only a POSEntryMode exactly equal to RFID gives "rfid"; any other value, or no
                // tag, gives "ricc".
                entryMode = if (tags[Parameter.POSEntryMode] == RFID) {
                    "rfid"
                } else {
                    "ricc"
                }
                ksn = if (tags[Parameter.OnGuardKSN] != null) {
                    Hex.decode(tags[Parameter.OnGuardKSN].toString())
                        .toString(StandardCharsets.US_ASCII)
                } else {
                    tags[Parameter.KSN].toString()
                }
                track2e =
                    if (tags[Parameter.Track2EquivalentData].toString().isNotEmpty()) {
                        tags[Parameter.Track2EquivalentData].toString()
                            .formatTrack2EquivalentDataForFreeway()
                    } else {
                        tags[Parameter.Track2DataMasterCard].toString()
                            .formatTrack2EquivalentDataForFreeway()
                    }
                parseTrack2EquivalentData()
            }
            CardType.MagneticStripe.name -> {
                entryMode = "swiped"
                ksn = if (tags[Parameter.OnGuardKSN] != null) {
                    Hex.decode(tags[Parameter.OnGuardKSN].toString())
                        .toString(StandardCharsets.US_ASCII)
                } else {
                    tags[Parameter.KSN].toString()
                }

                val rawTrack2 = MsrTrackDataFormatter.parseRawTrack2(
                    tags[Parameter.Track2Data].toString()
                )
                // Only the stored copy drops the trailing "?"; the ASCII parser below still
                // receives the unmodified raw track.
                track2e = rawTrack2.removeSuffix("?")
                MsrTrackDataFormatter.parseAsciiTrack2(rawTrack2)
            }
            else -> {
                // Any other card type ends construction here, before the BIN, PIN data or masking
                // are worked out.
                throw PoiLibFailureException(
                    "Unsupported card type: $parsedCardType",
                    3130
                )
            }
        }
        expiryDate = msr.expiryDate
        serviceCode = msr.serviceCode
        // The BIN is the first six PAN characters, e.g. "4111111111111111" gives "411111".
        bin = msr.pan.substring(0, 6)
        // PIN data is kept only when both the block and its KSN pass validation; a missing or
        // invalid one leaves pinData null.
        val onlinePinBlock = tags[Parameter.OnlinePINBlock] as String?
        val onlinePinKsn = tags[Parameter.OnlinePINSMID] as String?

        if (isValidBlock(onlinePinBlock) && isValidKSN(onlinePinKsn)) {
            pinData = RuaPinData(onlinePinBlock!!, onlinePinKsn!!)
        } else {
            pinData = null
        }

        // Gift card wins if requested by the caller or recognised from the BIN; debit needs both a
        // debit application id and online PIN data, so a debit AID without a PIN block falls
        // through to CREDIT.
        poiCardType = if (
            cardType == PoiCardType.GIFT_CARD ||
            CardHelper.isGiftCard(binmap, bin)
        ) {
            PoiCardType.GIFT_CARD
        } else if (context.isDebit(applicationId) && pinData != null) {
            PoiCardType.DEBIT
        } else {
            PoiCardType.CREDIT
        }

        // Masking needs at least ten PAN characters; shorter PANs abort construction.
        if (msr.pan == null || msr.pan.length < 10) {
            throw PoiLibFailureException("Invalid pan data for masking: $msr.pan")
        }

        // Gift cards have their own masking rule; every other type is masked with '*'.
        maskedCardNumber = if (poiCardType == PoiCardType.GIFT_CARD) {
            CardHelper.createMaskedPanGiftcard(msr.pan)
        } else {
            CardHelper.createMaskedPan(msr.pan, '*')
        }

        // Tag-built data is always flagged encrypted and never carries raw track data.
        rawCardData = null
        encrypted = true
        hasChip = CardHelper.hasChipCardServiceCode(serviceCode)
    }

    /**
     * The whole track2Data string stands in for the PAN: its first six characters become the BIN
     * and it is masked directly; every tag-derived field stays empty, and the result is
     * unencrypted with no chip.
     */
    internal constructor(
        rawCardData: RawCardData,
        cardType: PoiCardType
    ) {
        applicationId = ""
        serviceCode = ""
        cardholderName = ""
        track2e = ""
        bin = rawCardData.track2Data.subSequence(0, 6).toString()
        ksn = ""
        expiryDate = ""
        maskedCardNumber = if (cardType == PoiCardType.GIFT_CARD) {
            CardHelper.createMaskedPanGiftcard(rawCardData.track2Data)
        } else {
            CardHelper.createMaskedPan(rawCardData.track2Data, '*')
        }
        poiCardType = cardType
        entryMode = "swiped"
        this.rawCardData = rawCardData
        encrypted = false
        pinData = null
        hasChip = false
    }

    /**
     * Copies every field from an existing instance but replaces the card type and PIN data, so a
     * card can be re-typed without reading the tags again.
     */
    internal constructor(
        ruaCardData: RuaCardData,
        cardType: PoiCardType,
        pinData: RuaPinData?
    ) {
        applicationId = ruaCardData.applicationId
        serviceCode = ruaCardData.serviceCode
        cardholderName = ruaCardData.cardholderName
        track2e = ruaCardData.track2e
        bin = ruaCardData.bin
        ksn = ruaCardData.ksn
        expiryDate = ruaCardData.expiryDate
        maskedCardNumber = ruaCardData.maskedCardNumber
        poiCardType = cardType
        entryMode = ruaCardData.entryMode
        rawCardData = ruaCardData.rawCardData
        encrypted = ruaCardData.encrypted
        hasChip = ruaCardData.hasChip
        this.pinData = pinData
    }

    /**
     * Turns chip format into the '=' separated form, e.g. "4111111111111111D25121010F" becomes
     * "4111111111111111=25121010"; only the first 'D' and one trailing 'F' change.
     */
    private fun String.formatTrack2EquivalentDataForFreeway() = this
        .replaceFirst('D', '=')
        .removeSuffix("F")

    @SuppressWarnings("SpreadOperator")
    private fun parseTrack2EquivalentData(): Track2Data {
        // The whole string must match; e.g. "4111111111111111=25121010" splits into PAN
        // "4111111111111111", expiry "2512", service code "101" and discretionary data "0", and
        // any non-matching string throws.
        val matchResult = track2EquivalentRegex.matchEntire(track2e)

        if (matchResult != null) {
            val (pan, expiryDate, serviceCode, discData) = matchResult.destructured

            return Track2Data(pan, expiryDate, serviceCode, discData)
        } else {
            throw PoiLibFailureException(
                "Failed to parse Track2 Equivalent Data",
                3121
            )
        }
    }

    override fun cardHolderName(): String = cardholderName

    override fun maskedCardNumber(): String = maskedCardNumber

    override fun expiryDate(): String = expiryDate

    override fun entryMode(): String = entryMode

    override fun encryptedTrack2(): String = track2e

    /**
     * Track 1, combined, and masked tracks are never provided for these readers.
     */
    override fun encryptedTrack1(): Nothing? = null

    override fun encryptedTrackCombined(): Nothing? = null

    override fun ksn(): String = ksn

    override fun cardType(): PoiCardType = poiCardType

    /**
     * False only for instances built from raw track data.
     */
    override fun isEncrypted() = encrypted

    override fun hasChipServiceCode(): Boolean = hasChip

    /**
     * Reported as "onguard" even when isEncrypted is false.
     */
    override fun encryptionMode(): String = "onguard"

    override fun bin(): String = bin

    override fun isInterac(): Boolean = false

    override fun rawCardData(): RawCardData? = rawCardData

    override fun maskedTrack1(): Nothing? = null

    override fun maskedTrack2(): Nothing? = null

    override fun msrType(): String = INGENICO_MSR

    companion object {
        /**
         * PAN of 1 to 19 digits, '=', a four-digit expiry, a three-digit service code, one or more
         * discretionary digits and an optional trailing 'F'.
         */
        private const val TRACK2_EQUIVALENT_PATTERN =
            "^([0-9]{1,19})=([0-9]{4})([0-9]{3})([0-9]+)F?$"
        /**
         * Compiled once in the companion and shared by every instance.
         */
        private val track2EquivalentRegex = TRACK2_EQUIVALENT_PATTERN.toRegex()
    }
}
