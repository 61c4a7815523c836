package com.valrefen.ram.card

import com.valrefen.logger.Logger
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.poilib.util.StringUtil
import com.valrefen.ram.ConfigData
import com.valrefen.ram.ContactAidData
import com.valrefen.ram.RamCurrency
import com.valrefen.ram.parseFromBytes
import com.valrefen.ram.toByteArray
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RamTagHelper {
    private const val RESULT_OF_ONLINE_PROCESS_COMM_FAILURE = "02"
    private const val RESULT_OF_ONLINE_PROCESS_COMPLETED = "01"

    //todo card tags needs better organization
    val amountDolTags: List<RamChipTag> = listOf(
        RamChipTag(0x5F24, 0x03), // Application Expiration Date
        RamChipTag(0x4F, 0x10, TagType.VARIABLE), // Application Identifier
    RamChipTag(0x9F06, 0x10, TagType.VARIABLE, DataType.HEX), // Application Identifier
        RamChipTag(0x82, 0x02), // Application Interchange Profile

        RamChipTag(0x50, 0x10, TagType.NULL_PADDED, DataType.ASCII), //Application Label
        RamChipTag(0x9F12, 0x10, TagType.NULL_PADDED, DataType.ASCII), //Application Preferred Name
        RamChipTag(0x5A, 0x0A), // Application Primary Account Number
        RamChipTag(0x5F34, 0x01, TagType.F_IF_MISSING), // Application Primary Account Number Sequence Number
        RamChipTag(0x9F07, 0x02), // Application Usage Control
        RamChipTag(0x5F20, 0x1A, dataType = DataType.ASCII), // Card Holder Name
        RamChipTag(0x84, 0x10, TagType.VARIABLE), // Dedicated File Name
        RamChipTag(0x9F1E, 0x08, dataType = DataType.ASCII), // Interface Device Serial Number

        RamChipTag(0x9F11, 0x01), // Issuer Code Table Index
        RamChipTag(0x5F28, 0x02), // Issuer Country Code
        RamChipTag(0x5F2D, 0x08), // Language Preference
        RamChipTag(0x5F30, 0x02), // Service Code
        RamChipTag(0x9F1A, 0x02), // Terminal Country Code
        RamChipTag(0x9F1B, 0x04), // Terminal Floor Limit
        RamChipTag(0x95, 0x05), // Terminal Verification Results
        RamChipTag(0x57, 0x13, TagType.VARIABLE), //Track 2 Equivalent Data
        RamChipTag(0x9F42, 0x02), // Application Currency Code
        RamChipTag(0x9F44, 0x01), // Application Currency Exponent
    )

    val responseDolTags: List<RamChipTag> = listOf(
        RamChipTag(0x9F40, 0x05), // Additional Terminal Capabilities
        RamChipTag(0x9F02, 0x06), // Amount Authorised
        RamChipTag(0x9F03, 0x06), // Amount Other
        RamChipTag(0x9F26, 0x08), // Application Cryptogram
        RamChipTag(0x4F, 0x10, TagType.VARIABLE), // Application Identifier
        RamChipTag(0x9F06, 0x10, TagType.VARIABLE), // Application Identifier
        RamChipTag(0x82, 0x02), // Application Interchange Profile
        RamChipTag(0x50, 0x10, TagType.NULL_PADDED, DataType.ASCII), //Application Label
        RamChipTag(0x9F12, 0x10, TagType.NULL_PADDED, DataType.ASCII), //Application Preferred Name
        RamChipTag(0x5F34, 0x01, TagType.F_IF_MISSING), // Application Primary Account Number Sequence Number
        RamChipTag(0x9F36, 0x02), // Application Transaction Counter (ATC)
        RamChipTag(0x9F07, 0x02), // Application Usage Control
        RamChipTag(0x9F08, 0x02), // Application Version Number (Card)
        RamChipTag(0x9F09, 0x02), // Application Version Number (Terminal)
        RamChipTag(0x8A, 0x02, TagType.NULL_PADDED), // Authorization Response Code
        RamChipTag(0x8E, 0xFC, TagType.VARIABLE), // Cardholder Verification Method (CV Method) List
        RamChipTag(0x9F34, 0x03), // Cardholder Verification Method Results
        RamChipTag(0x9F27, 0x01), // Cryptogram Information Data
        RamChipTag(0x84, 0x10, TagType.VARIABLE), // Dedicated File Name
        RamChipTag(0x9F1E, 0x08, dataType = DataType.ASCII), // Interface Device Serial Number

        RamChipTag(0x9F0D, 0x05), // Issuer Action Code - Default
        RamChipTag(0x9F0E, 0x05), // Issuer Action Code - Denial
        RamChipTag(0x9F0F, 0x05), // Issuer Action Code - Online
        RamChipTag(0x9F10, 0x20, TagType.VARIABLE), // Issuer Application Data (IAD)
        RamChipTag(0x9F11, 0x01), // Issuer Code Table Index
        RamChipTag(0x5F28, 0x02), // Issuer Country Code
        RamChipTag(0x9F39, 0x01), // Point of Service (POS) Entry Mode

        RamChipTag(0x9F33, 0x03), // Terminal Capabilities
        RamChipTag(0x9F1A, 0x02), // Terminal Country Code
        RamChipTag(0x9F1B, 0x04), // Terminal Floor Limit
        RamChipTag(0x9F35, 0x01), // Terminal Type
        RamChipTag(0x95, 0x05), // Terminal Verification Results (TVR)
        RamChipTag(0x57, 0x13, TagType.VARIABLE), //Track 2 Equivalent Data
        RamChipTag(0x5F2A, 0x02), // Transaction Currency Code
        RamChipTag(0x9A, 0x03), // Transaction Date

        RamChipTag(0x9F41, 0x04), // Transaction Sequence Counter
        RamChipTag(0x9B, 0x02), // Transaction Status Information (TSI)
        RamChipTag(0x9F21, 0x03), // Transaction Time
        RamChipTag(0x9C, 0x01), // Transaction Type
        RamChipTag(0x9F37, 0x04), // Unpredictable Number

        RamChipTag(0xDF31, 0x01),
        RamChipTag(0xDF38, 0x02),
        RamChipTag(0xDF11, 0xA0, TagType.VARIABLE),
        RamChipTag(0x5F24, 0x03), // Application Expiration Date
        RamChipTag(0x5F25, 0x03) // Application Effective Date
    )

    /**
     * Copies the contact list and appends the contactless-only fields; the response carries them
     * after every contact field, in this order.
     */
    val contactlessResponseDolTags: List<RamChipTag> = responseDolTags.toMutableList().apply {
        add(
            RamChipTag(
                0xDF6F,
                0x02
            )
        )
        add(RamChipTag(0x9F6B, 0x13, TagType.VARIABLE)) //Track 2 Data - 9F6B
        add(RamChipTag(0x9F5D, 0x06)) //Available Offline Spending Limit - 9F5D
        add(RamChipTag(0x9F6C, 0x02)) //Card Transaction Qualifiers - 9F6C
    }


    val onlineDolTags = listOf(
        RamChipTag(0x9F40, 0x05), // Additional Terminal Capabilities
        RamChipTag(0x9F02, 0x06), // Amount Authorised
        RamChipTag(0x9F03, 0x06), // Amount Other
        RamChipTag(0x9F26, 0x08), // Application Cryptogram

        RamChipTag(0x5F24, 0x03), // Application Expiration Date
        RamChipTag(0x4F, 0x10, TagType.VARIABLE), // Application Identifier
        RamChipTag(0x9F06, 0x10, TagType.VARIABLE), // Application Identifier
        RamChipTag(0x82, 0x02), // Application Interchange Profile

        RamChipTag(0x50, 0x10, TagType.NULL_PADDED, DataType.ASCII), //Application Label
        RamChipTag(0x9F12, 0x10, TagType.NULL_PADDED, DataType.ASCII), //Application Preferred Name
        RamChipTag(0x5A, 0x0A), // Application Primary Account Number
        RamChipTag(0x5F34, 0x01, TagType.F_IF_MISSING), // Primary Account Number Sequence Number
        RamChipTag(0x9F36, 0x02), // Application Transaction Counter (ATC)
        RamChipTag(0x9F09, 0x02), // Application Version Number (Terminal)
        RamChipTag(0x5F20, 0x1A, TagType.NULL_PADDED, DataType.ASCII), // Card Holder Name
        RamChipTag(0x9F0B, 0x2D, TagType.NULL_PADDED, DataType.ASCII), // Card Holder Name Extended

        RamChipTag(0x9F34, 0x03), // Cardholder Verification Method Results
        RamChipTag(0x9F27, 0x01), // Cryptogram Information Data
        RamChipTag(0x84, 0x10, TagType.VARIABLE), // Dedicated File Name (DF Name)
        RamChipTag(0x9F1E, 0x08, dataType = DataType.ASCII), // Interface Device Serial Number

        RamChipTag(0x9F10, 0x20, TagType.VARIABLE), // Issuer Application Data (IAD)
        RamChipTag(0x9F11, 0x01), // Issuer Code Table Index
        RamChipTag(0x9F39, 0x01), // Point of Service (POS) Entry Mode
        RamChipTag(0x5F30, 0x02), // Service Code

        RamChipTag(0x9F33, 0x03), // Terminal Capabilities
        RamChipTag(0x9F1A, 0x02), // Terminal Country Code
        RamChipTag(0x9F1B, 0x04), // Terminal Floor Limit
        RamChipTag(0x9F35, 0x01), // Terminal Type
        RamChipTag(0x95, 0x05), // Terminal Verification Results (TVR)
        RamChipTag(0x57, 0x13, TagType.VARIABLE), //Track 2 Equivalent Data
        RamChipTag(0x5F2A, 0x02), // Transaction Currency Code
        RamChipTag(0x5F36, 0x01), // Transaction Currency Exponent
        RamChipTag(0x9A, 0x03), // Transaction Date
        RamChipTag(0x9F41, 0x04),  // Transaction Sequence Counter
        RamChipTag(0x9F07, 0x02), // Application Usage Control

        RamChipTag(0x9B, 0x02), // Transaction Status Information (TSI)
        RamChipTag(0x9F21, 0x03), // Transaction Time
        RamChipTag(0x9C, 0x01), // Transaction Type
        RamChipTag(0x9F37, 0x04), // Unpredictable Number
        RamChipTag(0x5F25, 0x03), // Application Effective Date
        RamChipTag(0xDF4E, 0x0A, TagType.NULL_IF_MISSING),
        RamChipTag(0xDF4F, 0x08, TagType.NULL_IF_MISSING)
    )

    /**
     * Both special tags must stay in this list for the 9F6E trimming to happen; if only one is
     * present, addSpecialTags stores it untrimmed.
     */
    val contactlessOnlineDolTags: List<RamChipTag> = onlineDolTags.toMutableList().apply {
        add(
            RamChipTag(
                0xDF6F,
                0x02
            )
        )
        add(RamChipTag(0x9F6B, 0x13, TagType.VARIABLE)) //Track 2 Data - 9F6B
        add(RamChipTag(0x9F6E, 0x20, TagType.SPECIAL_FORMATTING)) //Form Factor Indicator - 9F6E
        add(RamChipTag(0xDF840A, 0x01, TagType.SPECIAL_FORMATTING)) //Length of the 9F6E value
        add(RamChipTag(0x9F5D, 0x06)) //Available Offline Spending Limit - 9F5D
        add(RamChipTag(0x9F7C, 0x20, TagType.VARIABLE)) //Customer Exclusive Data - 9F7C
        add(RamChipTag(0x9F6C, 0x02)) //Card Transaction Qualifiers - 9F6C
    }

    /**
     * Returns the offset just past this field, which is where the next tag begins.
     */
    @Throws(PoiLibFailureException::class)
    internal fun getTag(
        bytes: ImmutableByteBuffer, offsetTag: Int, tagLength: Int, tagType: TagType,
        buff: MutableList<Byte>, lengthLoc: Int = 0x2
    ): Int {
        var offset = offsetTag
        try {
            when (tagType) {

                TagType.VARIABLE -> {
                    // A VARIABLE field is a length prefix of lengthLoc bytes (two by default)
                    // followed by that many value bytes; tagLength is ignored here. For example,
                    // prefix 00 05 reads five value bytes and advances the offset by 7.
                    val variableLength = Int.parseFromBytes(bytes, offset, lengthLoc) ?: 0
                    offset += lengthLoc
                    if (variableLength > 0) {
                        bytes.slice(offset, variableLength).forEach { buff.add(it) }
                    }
                    offset += variableLength
                }

                TagType.FIXED, TagType.SPECIAL_FORMATTING -> {
                    bytes.slice(offset, tagLength).forEach { buff.add(it) }
                    offset += tagLength
                }

                // A field made entirely of 0xFF bytes counts as absent; if any byte differs, the
                // whole field is kept, including any 0xFF bytes in it.
                TagType.F_IF_MISSING -> {
                    val endOffset = offset + tagLength
                    outsideFor@for (i in offset until endOffset) {
                        if (bytes.get(i) != 0xFF.toByte()) {
                            bytes.slice(offset, tagLength).forEach { buff.add(it) }
                            break@outsideFor
                        }
                    }
                    offset += tagLength
                }

                // Same rule as F_IF_MISSING, but with 0x00 as the filler.
                TagType.NULL_IF_MISSING -> {
                    val endOffset = offset + tagLength
                    outsideFor@for (i in offset until endOffset) {
                        if (bytes.get(i) != 0x00.toByte()) {
                            bytes.slice(offset, tagLength).forEach { buff.add(it) }
                            break@outsideFor
                        }
                    }
                    offset += tagLength
                }

                // Only the bytes before the first 0x00 are kept, but the offset still moves past
                // the full fixed width. For example, with width 0x10 and label bytes "VISA"
                // followed by 00s, four bytes are kept and the offset advances by 16.
                TagType.NULL_PADDED -> {
                    val vls = bytes.slice(offset, tagLength)
                    val newLength = getNullPaddedLength(vls)
                    bytes.slice(offset, newLength).toArray().forEach { buff.add(it) }
                    offset += tagLength
                }
            }
        } catch (e: Exception) {
            throw PoiLibFailureException("Failed to parse device response.", 3121, e)
        }
        return offset
    }

    @Throws(PoiLibFailureException::class)
    fun getTags(
        tagHolder: ChipTagHolder,
        bytes: ImmutableByteBuffer,
        ramChipTags: List<RamChipTag>,
        logger: Logger
    ) {
        // Offset starts at 1, so the first byte of the response is never read as tag data; the
        // lists below are then read back to back from there.
        var offset = 0x01
        val specialTags = mutableMapOf<Int, ImmutableByteBuffer>()
        ramChipTags.forEach { tag ->
            val buff = mutableListOf<Byte>()
            // Each tag advances the offset by its declared length whether or not anything was
            // captured, so the order and lengths in the list must match the response layout
            // exactly; one wrong entry shifts every tag after it.
            offset = getTag(bytes, offset, tag.length, tag.tagType, buff)
            // An empty buffer means the tag was absent (zero variable length, all 0xFF or all 0x00
            // filler, or a leading null), and no tag is stored for it.
            if (buff.size > 0) {
                if (tag.tagType != TagType.SPECIAL_FORMATTING) {
                    putTag(tagHolder, tag.tagId, ImmutableByteBuffer.create(buff.toByteArray()), tag.dataType)
                } else {
                    specialTags[tag.tagId] = ImmutableByteBuffer.create(buff.toByteArray())
                }
            }
        }

        // Tags marked SPECIAL_FORMATTING are held back until all fields are read, because the 9F6E
        // value depends on the length carried in DF840A.
        if (specialTags.isNotEmpty()) {
            addSpecialTags(tagHolder, specialTags)
        }
        printTags(tagHolder, logger)
    }

    fun addSpecialTags(tagHolder: ChipTagHolder, specialTags: Map<Int, ImmutableByteBuffer>) {
        // When both are present, 9F6E is cut to the length held in DF840A
        val msgHoldTime = specialTags[0x9F6E]
        val apprHoldTime = specialTags[0xDF840A]
        if (msgHoldTime != null && apprHoldTime != null) {
            // DF840A holds a big-endian byte count. The !! fails with a null-pointer error if it
            // cannot be parsed, and slice throws if the count is larger than the 9F6E data, which
            // is 0x20 bytes in contactlessOnlineDolTags.
            val msgLength: Int = Int.parseFromBytes(apprHoldTime, 0, apprHoldTime.size())!!
            val processedHoldTime = ChipTag.createAsciiFromHex(
                0x9F6E,
                msgHoldTime.slice(0, msgLength)
            )
            tagHolder.put(0x9F6E, processedHoldTime)
            tagHolder.put(0xDF840A, ChipTag.createAsciiFromHex(
                0xDF840A,
                apprHoldTime
            ))
        } else {
            if (msgHoldTime != null) {
                tagHolder.put(0x9F6E, ChipTag.createAsciiFromHex(
                    0x9F6E,
                    msgHoldTime
                ))
            }
            if (apprHoldTime != null) {
                tagHolder.put(0xDF840A, ChipTag.createAsciiFromHex(
                    0xDF840A,
                    apprHoldTime
                ))
            }
        }
    }

    /**
     * ASCII tags keep their raw bytes as text; all other tags are turned into hex text.
     */
    private fun putTag(tags: ChipTagHolder, tagId: Int, bytes: ImmutableByteBuffer, dataType: DataType) {
        val chipTag = if (dataType == DataType.ASCII) ChipTag.createAscii(tagId, bytes) else ChipTag.createAsciiFromHex(tagId, bytes)
        tags.put(chipTag.id, chipTag)
    }

    /**
     * Returns the index of the first 0x00 byte, or the full size if there is none; a leading 0x00
     * gives 0, so the tag is dropped.
     */
    private fun getNullPaddedLength(vls: ImmutableByteBuffer): Int {
        val size: Int = vls.size()
        for (i in 0 until size) {
            if (vls.get(i).equals(0x00.toByte())) {
                return i
            }
        }
        return vls.size()
    }

    // Card number, track 2 and cardholder name values are not written to the log.
    private val MASKED_LOG_TAG_IDS = setOf(0x5A, 0x57, 0x5F20, 0x9F0B, 0x9F6B)

    private fun printTags(
        tags: ChipTagHolder,
        logger: Logger
    ) {
        tags.posTags.forEach { entry ->
            val shown = if (entry.value.id in MASKED_LOG_TAG_IDS) "****" else entry.value.textValue
            logger.d("TAG ${Hex.encode(entry.value.id.toByteArray())}: $shown")
        }
    }

    internal fun transactionTags(
        baseAmountDecimal: BigDecimal,
        otherAmountDecimal: BigDecimal,
        currency: RamCurrency,
        transactionType: PaymentTransactionType,
        configData: ConfigData,
        date: String? = null,
        time: String? = null
    ): ArrayList<ChipTag> {
        val factor = currency.value.exponent
        // Scales the amount to minor units and throws ArithmeticException if it has more decimal
        // places than the exponent allows or does not fit in an Int. For example, 12.34 with
        // exponent 2 gives 1234.
        val baseAmount: Int = baseAmountDecimal.movePointRight(factor).intValueExact()
        val otherAmount: Int = otherAmountDecimal.movePointRight(factor).intValueExact()
        // Uses the device clock at the moment of the call when no date or time is supplied; the
        // two values come from separate Date() calls.
        val transDate = date ?: SimpleDateFormat("yyMMdd", Locale("en")).format(Date())
        val transTime = time ?: SimpleDateFormat("HHmmss", Locale("en")).format(Date())
        val tags = arrayListOf<ChipTag>()
        // The currency code is written as two big-endian bytes and the exponent as BCD digits, so
        // the card sees the same unit used to scale the amounts above.
        tags.add(
            ChipTag.createAsciiFromHex(
                0x5F2A, // Transaction Currency Code
                ImmutableByteBuffer.create(currency.value.code.toByteArray(2))
            )
        )

        tags.add(
            ChipTag.createBcd(
                0x5F36, // Transaction Currency Exponent
                ImmutableByteBuffer.create(
                    currency.value.exponent.toString(),
                    StandardCharsets.US_ASCII
                )
            )
        )

        // Each amount is sent twice: as a four-byte binary value (81 and 9F04) and as 12-digit BCD
        // (9F02 and 9F03). For example, 1234 becomes 000004D2 in binary and 000000001234 in BCD.
        tags.add(
            ChipTag.createAsciiFromHex(
                0x81, // Amount Authorised (binary)
                ImmutableByteBuffer.create(baseAmount.toByteArray(4))
            )
        )
        tags.add(
            ChipTag.createBcd(
                0x9F02, // Amount Authorised (numeric)
                ImmutableByteBuffer.create(
                    StringUtil.leftPad(baseAmount.toString(), 12, '0'),
                    StandardCharsets.US_ASCII
                )
            )
        )
        tags.add(
            ChipTag.createAsciiFromHex(
                0x9F04, // Amount Other (binary)
                ImmutableByteBuffer.create(otherAmount.toByteArray(4))
            )
        )
        tags.add(
            ChipTag.createBcd(
                0x9F03, // Amount Other (numeric)
                ImmutableByteBuffer.create(
                    StringUtil.leftPad(otherAmount.toString(), 12, '0'),
                    StandardCharsets.US_ASCII
                )
            )
        )
        tags.add(
            ChipTag.createBcd(
                0x9a,
                ImmutableByteBuffer.create(transDate, StandardCharsets.US_ASCII)
            )
        )
        tags.add(
            ChipTag.createBcd(
                0x9f21,
                ImmutableByteBuffer.create(transTime, StandardCharsets.US_ASCII)
            )
        )
        // The configData values are hex strings; Hex.decode turns them into raw bytes, so they
        // must have an even number of hex digits.
        tags.add(
            ChipTag.createAsciiFromHex(
                0x9F1A, // Terminal Country Code
                ImmutableByteBuffer.create(Hex.decode(configData.terminalCountryCode))
            )
        )
        tags.add(
            ChipTag.createAsciiFromHex(
                0x9F1C,  // Terminal Identification
                ImmutableByteBuffer.create(Hex.decode(configData.terminalIdentification))
            )
        )
        tags.add(
            ChipTag.createAsciiFromHex(
                0x9F33,  // Terminal Capabilities
                ImmutableByteBuffer.create(Hex.decode(configData.terminalCapabilities))
            )
        )
        tags.add(
            ChipTag.createAsciiFromHex(
                0xdf3a,
                ImmutableByteBuffer.create(Hex.decode("0001090220"))
            )
        )
        tags.add(
            ChipTag.createAsciiFromHex(
                0x9F35, // Terminal Type
                ImmutableByteBuffer.create(Hex.decode(configData.terminalType))
            )
        )
        tags.add(
            ChipTag.createAsciiFromHex(
                0x9F39,   //TAG POINT OF SERVICE POS ENTRY MODE
                ImmutableByteBuffer.create(Hex.decode(configData.pointofServicePOSEntryMode))
            )
        )
        tags.add(
            ChipTag.createAsciiFromHex(
                0x9F40, // Additional Terminal Capabilities
                ImmutableByteBuffer.create(Hex.decode(configData.additionalTerminalCapabilities))
            )
        )
        tags.add(
            ChipTag.createBcd(
                0xDF65,
                ImmutableByteBuffer.create(
                    configData.overallContactlessTransactionLimit,
                    StandardCharsets.US_ASCII
                )
            )
        )
        tags.add(
            ChipTag.createAsciiFromHex(
                0xDF15,
                ImmutableByteBuffer.create(Hex.decode("9F3704"))
            )
        )
        // The same release list is sent again in the auth response tags, as DF16.
        tags.add(
            ChipTag.createAscii(
                0xDF16,
                AUTH_RELEASE_TAGS
            )
        )
        tags.add(
            ChipTag.createAsciiFromHex(
                0xDF68,
                ImmutableByteBuffer.create(Hex.decode("01"))
            )
        )

        // Only REFUND is handled separately; every other transaction type is sent with the
        // purchase values DF72 = 01 and 9C = 00.
        when (transactionType) {
            PaymentTransactionType.REFUND -> {
                tags.add(
                    ChipTag.createAsciiFromHex(
                        0xdf72,
                        ImmutableByteBuffer.create(0x02.toByteArray(1))
                    )
                )
                tags.add(
                    ChipTag.createAsciiFromHex(
                        0x9c,
                        ImmutableByteBuffer.create(0x20.toByteArray(1))
                    )
                )
            }
            else -> { // Default is purchase
                tags.add(
                    ChipTag.createAsciiFromHex(
                        0xdf72,
                        ImmutableByteBuffer.create(0x01.toByteArray(1))
                    )
                )

                tags.add(
                    ChipTag.createAsciiFromHex(
                        0x9c,
                        ImmutableByteBuffer.create(0x00.toByteArray(1))
                    )
                )
            }
        }
        return tags
    }


    @Throws(PoiLibFailureException::class)
    internal fun aidConfiguration(
        baseAmountDecimal: BigDecimal,
        currency: RamCurrency,
        applicationId: String,
        aidConfigs: List<ContactAidData>
    ): Array<ChipTag?> {
        // Selects the first configuration whose AID is a prefix of the card's AID, so with
        // overlapping prefixes the order of the list decides which one matches.
        val config = aidConfigs.firstOrNull { cfg ->
            applicationId.startsWith(cfg.applicationId)
        } ?: throw PoiLibFailureException("Value for application Identifier '$applicationId' not found in configuration.")

        val factor = currency.value.exponent
        val baseAmount: Int = baseAmountDecimal.movePointRight(factor).intValueExact()

        // The array has a fixed size of 11; slots 6 and 7 are null when no default DDOL or TDOL is
        // configured.
        val tags = arrayOfNulls<ChipTag>(11)
        tags[0] = ChipTag.createAsciiFromHex(
            0x81, // Amount Authorised (binary)
            ImmutableByteBuffer.create(baseAmount.toByteArray(4))
        )
        tags[1] = ChipTag.createBcd(
            0x9F02, // Amount Authorised (numeric)
            ImmutableByteBuffer.create(
                StringUtil.leftPad(baseAmount.toString(), 12, '0'),
                StandardCharsets.US_ASCII
            )
        )
        // The floor limit is written as eight uppercase hex digits, and those ASCII characters are
        // passed to createBcd. For example, 1000 becomes "000003E8".
        tags[2] = ChipTag.createBcd(
            0x9F1B, ImmutableByteBuffer.create( // Terminal Floor Limit
                String.format("%08X", config.terminalFloorLimit.toInt())
                    .toByteArray()
            )
        )

        tags[3] = ChipTag.createAsciiFromHex(
            0xDF03,
            ImmutableByteBuffer.create(Hex.decode(config.tacDefault))
        )
        tags[4] = ChipTag.createAsciiFromHex(
            0xDF04,
            ImmutableByteBuffer.create(Hex.decode(config.tacDenial))
        )
        tags[5] = ChipTag.createAsciiFromHex(
            0xDF05,
            ImmutableByteBuffer.create(Hex.decode(config.tacOnline))
        )
        tags[6] = config.defaultDDOL?.let {
            ChipTag.createAsciiFromHex(0xDF15,
                ImmutableByteBuffer.create(Hex.decode(it)))
        }
        tags[7] = config.defaultTDOL?.let {
            ChipTag.createAsciiFromHex(0xDF18,
                ImmutableByteBuffer.create(Hex.decode(it)))
        }
        tags[8] = ChipTag.createAsciiFromHex(
            0xDF07,
            ImmutableByteBuffer.create(Hex.decode("00000000"))
        )
        tags[9] = ChipTag.createAsciiFromHex(
            0xDF08,
            ImmutableByteBuffer.create(Hex.decode("00"))
        )
        tags[10] = ChipTag.createAsciiFromHex(
            0xDF09,
            ImmutableByteBuffer.create(Hex.decode("00"))
        )

        return tags
    }

    //todo: need a cleaner way to add arbitrary tags
    fun authResponseTags(hostResponseData: HostResponseData): Array<ChipTag?> {
        // Issuer-provided tags are looked up by id; if there is no chip data, the map is null and
        // all of those slots are null.
        val apduRsp = hostResponseData.chipData?.associate { tag ->
            tag.id to tag
        }

        val offlineApprovalRule = hostResponseData.offlineApprovalRule ?: OfflineApprovalRule.NONE

        val authResponseCode = when (hostResponseData.status) {
            com.valrefen.poilib.AuthorizationStatus.LOCAL_DECLINE -> AUTH_RESPONSE_CODE_LOCAL_DECLINE
            com.valrefen.poilib.AuthorizationStatus.OFFLINE_DECLINE -> AUTH_RESPONSE_CODE_OFFLINE_DECLINE
            com.valrefen.poilib.AuthorizationStatus.LOCAL_APPROVAL -> AUTH_RESPONSE_CODE_LOCAL_APPROVAL
            // An offline approval is reported to the card as an offline approval (Y3) only when
            // the rule requires chip approval; otherwise it is sent as an online approval (00).
            com.valrefen.poilib.AuthorizationStatus.OFFLINE_APPROVAL -> if (offlineApprovalRule.requiresChipApproval()) AUTH_RESPONSE_CODE_OFFLINE_APPROVAL else AUTH_RESPONSE_CODE_ONLINE_APPROVE
            com.valrefen.poilib.AuthorizationStatus.ONLINE_APPROVAL -> AUTH_RESPONSE_CODE_ONLINE_APPROVE
            com.valrefen.poilib.AuthorizationStatus.ONLINE_REFERRAL -> AUTH_RESPONSE_CODE_ONLINE_REFERRAL
            else -> {
                AUTH_RESPONSE_CODE_ONLINE_DECLINE
            }
        }


        var resultOfOnlineProcess = RESULT_OF_ONLINE_PROCESS_COMPLETED
        // The communication-failure result (02) is reported only when the failure came from
        // communications and the rule requires chip approval; in every other case the result is
        // completed (01).
        if (hostResponseData.status.isFromCommFail && offlineApprovalRule.requiresChipApproval()) {
            resultOfOnlineProcess = RESULT_OF_ONLINE_PROCESS_COMM_FAILURE
        }
        val processByteArray = Hex.decode(resultOfOnlineProcess)

        // The array can contain nulls for issuer tags that are absent, and its order stays fixed.
        val authArray = arrayOf(
            apduRsp?.get(0x91), // Issuer Authentication Data
            apduRsp?.get(0x89), // Authorisation Code
            ChipTag.createAscii(0x8A, authResponseCode),
            ChipTag.createAsciiFromHex(
                0xDF39,
                ImmutableByteBuffer.create(processByteArray)
            ),
            ChipTag.createAscii(0xdf16, AUTH_RELEASE_TAGS),
            apduRsp?.get(0x71), // Issuer Script Template 1
            apduRsp?.get(0x72), // Issuer Script Template 2
            apduRsp?.get(0xDF0C),
            apduRsp?.get(0xDF53)
        )
        return authArray
    }


    /**
     * length is the fixed field width in bytes. For VARIABLE tags it is not used when reading,
     * because the length prefix decides how many bytes are taken.
     */
    data class RamChipTag(val tagId: Int, val length: Int, val tagType: TagType = TagType.FIXED, val dataType: DataType = DataType.HEX)

    enum class DataType {
        HEX,
        ASCII
    }

    /**
     * Each type controls how getTag reads a field and whether an empty field is dropped.
     */
    enum class TagType{
        FIXED,
        VARIABLE,
        NULL_PADDED,
        F_IF_MISSING,
        NULL_IF_MISSING,
        /**
         * These values are read like FIXED, but they are stored only after every field has been
         * read, by addSpecialTags.
         */
        SPECIAL_FORMATTING
    }



    private const val AUTH_RESPONSE_CODE_ONLINE_APPROVE = "00"
    private const val AUTH_RESPONSE_CODE_ONLINE_REFERRAL = "01"
    private const val AUTH_RESPONSE_CODE_ONLINE_DECLINE = "05"
    private const val AUTH_RESPONSE_CODE_LOCAL_APPROVAL = "Y1"
    private const val AUTH_RESPONSE_CODE_LOCAL_DECLINE = "Z1"
    private const val AUTH_RESPONSE_CODE_OFFLINE_APPROVAL = "Y3"
    private const val AUTH_RESPONSE_CODE_OFFLINE_DECLINE = "Z3"
    private const val AUTH_RELEASE_TAGS = "Y1Z1Y2Z2Y3Z300050104"

}
