package com.valrefen.ram.card

import com.valrefen.logger.Logger
import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.CardData
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.poilib.util.MsrTrackDataFormatter
import java.nio.charset.StandardCharsets

/**
 * MSR type reported for RAM card data.
 */
const val RAM_MSR = "ram"

/**
 * A card the RAM reader read: from EMV tags (chip "icc", contactless "rfid"), from a swipe (track 1 and 2) or keyed in
 * ("manual"). The tags read stay in tagHolder for the host request; the KSN comes later (setKsn) and marks the card data
 * encrypted.
 *
 * Track data from the reader: per track a one-byte track number, a two-byte big-endian length and the ASCII track with
 * its sentinels. Keyed data: PAN, expiry (YYMM) and CVV as ASCII, separated by 0x1C.
 */
class RamCardData private constructor(
    val tagHolder: ChipTagHolder,
    private val entryMode: String,
    private val pan: String,
    private val expiryDate: String,
    private val cardholderName: String,
    private val serviceCode: String,
    private val track1: String?,
    private val track2: String?,
) : CardData, BasicCardData {
    /**
     * null until setKsn is called.
     */
    private var ksn: String? = null

    /** The reader's KSN for this card (hex of its reply); a non-empty one marks the card data encrypted. */
    fun setKsn(response: ImmutableByteBuffer, logger: Logger) {
        ksn = Hex.encode(response.toArray())
        logger.d("KSN received for the card data")
    }

    override fun msrType(): String = RAM_MSR

    override fun entryMode(): String = entryMode

    /**
     * An empty KSN reply leaves the card unencrypted.
     */
    override fun isEncrypted(): Boolean = !ksn.isNullOrEmpty()

    override fun cardType(): PoiCardType = PoiCardType.CREDIT

    override fun rawCardData(): RawCardData? = null

    override fun cardHolderName(): String = cardholderName

    override fun expiryDate(): String = expiryDate

    override fun encryptedTrack1(): String? = track1

    override fun encryptedTrack2(): String? = track2

    /**
     * Every occurrence of the PAN in the track is replaced with the masked PAN.
     */
    override fun maskedTrack1(): String? = track1?.let { t -> t.replace(pan, maskedCardNumber()) }

    override fun maskedTrack2(): String? = track2?.let { t -> t.replace(pan, maskedCardNumber()) }

    override fun maskedCardNumber(): String = MsrTrackDataFormatter.createMaskedPan(pan, '*')

    override fun encryptionMode(): String = if (isEncrypted) "tdes" else "none"

    override fun encryptedTrackCombined(): String? = null

    /**
     * Per the ISO 7813 service code, a first digit of 2 or 6 marks a chip card.
     */
    override fun hasChipServiceCode(): Boolean = serviceCode.startsWith("2") || serviceCode.startsWith("6")

    override fun ksn(): String? = ksn

    /**
     * The first six digits of the PAN.
     */
    override fun bin(): String = pan.take(6)

    override fun isInterac(): Boolean = false

    companion object {
        private const val FIELD_SEPARATOR: Byte = 0x1C

        /** A card from the EMV tags the reader sent: PAN 5A (or tag 57), expiry 5F24, name 5F20, service code 5F30. */
        @Throws(PoiLibFailureException::class)
        fun cardFromTagData(tagHolder: ChipTagHolder, entryMode: String): RamCardData {
            val track2Equivalent = tagHolder[0x57]?.textValue
            // 5A is hex padded with F to whole bytes, so the padding is trimmed. Without 5A the
            // PAN is taken from tag 57, up to its 'D' separator.
            val pan = tagHolder[0x5A]?.textValue?.trimEnd('F', 'f')
                ?: track2Equivalent?.substringBefore('D')
                ?: throw PoiLibFailureException("No PAN in the card data.", 3121)
            // 5F24 is YYMMDD, and four digits keep YYMM. From tag 57 these are the four digits
            // after 'D'.
            val expiry = tagHolder[0x5F24]?.textValue?.take(4)
                ?: track2Equivalent?.substringAfter('D', "")?.take(4) ?: ""
            // 5F30 is two bytes, so "0201" keeps "201". From tag 57 these are the three digits
            // after the expiry.
            val serviceCode = tagHolder[0x5F30]?.textValue?.takeLast(3)
                ?: track2Equivalent?.substringAfter('D', "")?.drop(4)?.take(3) ?: ""
            return RamCardData(
                tagHolder, entryMode, pan, expiry, tagHolder[0x5F20]?.textValue?.trim() ?: "", serviceCode,
                null, track2Equivalent
            )
        }

        /** A contactless card from its EMV tags. */
        @Throws(PoiLibFailureException::class)
        fun clessCardFromTagData(tagHolder: ChipTagHolder): RamCardData = cardFromTagData(tagHolder, "rfid")

        /** A swipe reported by the EMV transaction (the first byte is the result kind). */
        @Throws(PoiLibFailureException::class)
        fun cardFromMsrData(response: ImmutableByteBuffer): RamCardData = fromTracks(parseTracks(response, 1))

        /** A swipe read by ReadMagneticStripe. */
        @Throws(PoiLibFailureException::class)
        fun cardFromRawMsrData(response: ImmutableByteBuffer): RamCardData = fromTracks(parseTracks(response, 0))

        /** A keyed-in card; its values are added to the tags as PAN, expiry and CVV. */
        @Throws(PoiLibFailureException::class)
        fun cardFromManualData(response: ImmutableByteBuffer, tagHolder: ChipTagHolder): RamCardData {
            val fields = String(response.toArray(), StandardCharsets.US_ASCII).split(FIELD_SEPARATOR.toInt().toChar())
            // Fewer than 10 characters, or no field at all, fails with 3127.
            val pan = fields.getOrNull(0)?.takeIf { it.length >= 10 }
                ?: throw PoiLibFailureException("Keyed card number is not valid.", 3127)
            // A missing expiry gives "".
            val expiry = fields.getOrNull(1) ?: ""
            tagHolder.put(0x5A, ChipTag.createAscii(0x5A, pan))
            tagHolder.put(0x5F24, ChipTag.createAscii(0x5F24, expiry))
            return RamCardData(tagHolder, "manual", pan, expiry, "", "", null, null)
        }

        /** The tracks of a swipe by track number, from offset on. */
        internal fun parseTracks(response: ImmutableByteBuffer, offset: Int): Map<Int, String> {
            val tracks = HashMap<Int, String>()
            var i = offset
            // A header needs three bytes; fewer trailing bytes are ignored.
            while (i + 3 <= response.size()) {
                val number = response.get(i).toInt()
                // Two bytes big-endian: 0x00 0x25 gives a track of 37 bytes.
                val length = (response.get(i + 1).toInt() and 0xFF shl 8) or (response.get(i + 2).toInt() and 0xFF)
                // A length past the end of the reply throws IndexOutOfBoundsException from slice.
                tracks[number] = response.slice(i + 3, length).parseAsString(StandardCharsets.US_ASCII)
                // A repeated track number keeps the later track.
                i += 3 + length
            }
            return tracks
        }

        @Throws(PoiLibFailureException::class)
        private fun fromTracks(tracks: Map<Int, String>): RamCardData {
            // A swipe without track 2 fails with 3127, even if track 1 was read.
            val track2 = tracks[2] ?: throw PoiLibFailureException("No track 2 in the swipe.", 3127)
            // Drops the start sentinel ';' before parsing.
            val parsed = MsrTrackDataFormatter.parseAsciiTrack2(track2.removePrefix(";"))
            // The name is the second '^' field of track 1; without track 1 it is "".
            val name = tracks[1]?.split('^')?.getOrNull(1)?.trim() ?: ""
            return RamCardData(
                ChipTagHolder(), "swiped", parsed.pan, parsed.expiryDate, name, parsed.serviceCode,
                tracks[1], track2
            )
        }
    }
}
