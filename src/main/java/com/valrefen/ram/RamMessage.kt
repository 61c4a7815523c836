/*
 * Builds the command frames sent to a card-reading device and keeps each command's reply. Each
 * command is a nested subclass that calls one of the private constructors. That constructor writes
 * a 0xFF lead byte, an instruction byte, p1, p2 and, if needed, a payload length. The subclass's
 * init blocks then append the payload. Reading buffer freezes the frame by adding one trailing
 * zero byte, and response later stores the device's reply and status on the same instance. The
 * companion's lookups merge contactless and contact terminal configurations tag by tag to fill the
 * EMV AID and kernel configuration payloads.
 */
package com.valrefen.ram

import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.EmvUkClessData
import com.valrefen.poilib.chip.EmvUkContactData
import com.valrefen.poilib.chip.TerminalBaseConfig
import com.valrefen.poilib.util.ByteBuilder
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.ram.card.RamTagHelper
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.experimental.or

/**
 * Only classes nested in RamMessage can call the private constructors, so every command kind is
 * declared in this body. The base constructor and the subclass init blocks share byteBuilder and
 * run in that order, so the header is always written before any payload.
 */
abstract class RamMessage private constructor(protected val byteBuilder: ByteBuilder) {
  /**
   * Defaults to the runtime class's simple name. Reader, Emv and Display add a prefix, so
   * ReadVersion reports "Reader.ReadVersion".
   */
  open val name = javaClass.simpleName
  /**
   * Set to true by WriteDataBlock, ReadLargeDataFile and ListFiles.
   */
  internal var skipLogging: Boolean = false
  /**
   * Unset until response is called; reading this or messageStatus earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var deviceResponse: ImmutableByteBuffer
    private set
  lateinit var messageStatus: RamStatus
    private set
  private var cachedBuffer: ByteArray? = null
  /**
   * The first read appends 0x00 to byteBuilder and caches the array, so the trailing byte is added
   * once however often buffer is read. Anything added to byteBuilder after that read never reaches
   * the cached frame. The size hints in the constructors below count this trailing byte.
   */
  val buffer: ByteArray
    get()= cachedBuffer ?: byteBuilder.apply { add(0x00) }.toArray().also { cachedBuffer = it }

  private constructor(size: Int) : this(ByteBuilder(size))

  /**
   * Header-only frame: four bytes plus the trailing zero fill the capacity of five.
   */
  private constructor(ins: Byte, p1: Byte, p2: Byte) : this(5) {
    byteBuilder.add(0xFF.toByte(), ins, p1, p2)
  }

  /**
   * Delegates with payload.size as the data length, so the length field written there matches the
   * payload added here.
   */
  private constructor(ins: Byte, p1: Byte, p2: Byte, payload: ByteArray, lengthSize: Int = 1) : this(
    ins, p1, p2, payload.size, lengthSize
  ) {
    byteBuilder.add(payload)
  }

  // the payload length is written with lengthSize bytes after the header
  private constructor(ins: Byte, p1: Byte, p2: Byte, dataLength: Int, lengthSize: Int = 1) : this(
    dataLength + lengthSize + 5
  ) {
    // The capacity counts four header bytes, lengthSize length bytes, the data and the trailing
    // zero. Subclasses that use this constructor directly must append exactly dataLength bytes
    // themselves.
    byteBuilder.add(0xFF.toByte(), ins, p1, p2)
    byteBuilder.add(dataLength, lengthSize, false)
  }

  /**
   * The caller supplies both length bytes. The capacity of payload plus 7 is the six header and
   * length bytes plus the trailing zero.
   */
  private constructor(ins: Byte, p1: Byte, p2: Byte, lengthHigh: Byte, lengthLow: Byte, payload: ByteArray) : this(
    payload.size + 7
  ) {
    byteBuilder.add(0xFF.toByte(), ins, p1, p2, lengthHigh, lengthLow)
    byteBuilder.add(payload)
  }

  /**
   * Objects such as Initialize or Emv.Stop are single shared instances. Each call therefore
   * overwrites the reply and status left by the previous send of the same command.
   */
  fun response(deviceResponse: ImmutableByteBuffer, status: RamStatus) {
    this.deviceResponse = deviceResponse
    messageStatus = status
  }

  /**
   * Uses only the size constructor and writes no header, so its frame is just the trailing 0x00.
   */
  object Initialize : RamMessage(0)

  /**
   * Reader commands all use instruction 0x00. Their first constructor argument is p1, and a
   * payload, when present, gets a one-byte length.
   */
  abstract class Reader : RamMessage {
    override val name = "Reader.${javaClass.simpleName}"

    /**
     * Payload-free Reader commands pass lengthSize 0, so no length bytes are reserved and the
     * capacity is five.
     */
    private constructor(p1: Byte, p2: Byte) : this(p1, p2, emptyByteArray, 0)
    private constructor(p1: Byte, p2: Byte, payload: ByteArray, lengthSize: Int = 1) : super(
      0x00, p1, p2, payload, lengthSize
    )

    object ResetPINPad : Reader(0x00, 0)

    object ReadVersion : Reader(0x01, 0)

    object ReadCapabilities : Reader(0x02, 0)

    object ReadDateTime : Reader(0x03, 0)

    /**
     * Sends the date as 14 ASCII digits in yyyyMMddHHmmss order, preceded by a one-byte length of
     * 14.
     */
    class SetDateTime(date: Date) : Reader(
      0x03, 0x01, dateToByteString(date)
    )

    object MaintenanceMode : Reader(0x05, 0x00)

    class ConfigureTerminalMode(p2: Byte, data: ByteArray) : Reader(
      0x06, p2, data
    )

    class ReadLifeTimeCounter internal constructor(p2: Byte) : Reader(0x07, p2)

    object GetConfigurationMarker : Reader(0x08, 0x00)

    object SendConfigurationReport : Reader(0x08, 0x01)
  }

  /**
   * Emv commands use instruction 0x81 and a two-byte length field. Subclasses that pass a plain
   * length must append exactly that many bytes in their init.
   */
  abstract class Emv : RamMessage {
    override val name = "Emv.${javaClass.simpleName}"

    private constructor(p1: Byte, p2: Byte, dataLength: Int) : super(
      0x81.toByte(), p1, p2, dataLength, 2
    )

    /**
     * The length comes from ChipData.byteSize, so it agrees with what add(data) writes only while
     * both count each tag the same way.
     */
    private constructor(p1: Byte, p2: Byte, data: ChipData) : this(p1, p2, data.byteSize()) {
      byteBuilder.add(data)
    }

    private constructor(p1: Byte, p2: Byte, payload: ByteArray) : this(p1, p2, payload.size) {
      byteBuilder.add(payload)
    }

    /**
     * length runs before the superclass writes the header, because the length field must be known
     * before contactAids appends the AID records.
     */
    class SetEmvContact(contactConfig: EmvUkContactData) : Emv(0x00, 0x00, length(contactConfig)) {
      init {
        contactAids(contactConfig, byteBuilder)
      }

      companion object {
        /**
         * Counts one count byte, plus seven fixed bytes per AID, plus the decoded 0x9F06 AID
         * itself. The seven bytes are the length byte, two bytes of the 0x9F09 value, two zero
         * bytes, the index byte and a 1, so this holds only when every 0x9F09 value decodes to two
         * bytes. Example: two seven-byte AIDs give 2 * 7 + 1 + 14 = 29.
         */
        fun length(contactConfig: EmvUkContactData): Int {
          val aids = contactConfig.terminalAidConfigs
          var length = aids.size * 7 + 1
          aids.forEach {
            length += Hex.decode(it[0x9F06]).size
          }
          return length
        }
      }
    }

    /**
     * Every key of chipDataMap must also be a key of both clessAids and contactAids. The count
     * byte and the length include every key, but records are written only for keys found in
     * clessAids, and contactAids is read with !!.
     */
    class SetEmvCless internal constructor(
      contactAids: HashMap<String, TerminalBaseConfig>,
      clessAids: HashMap<String, TerminalBaseConfig>,
      contactConfig: EmvUkContactData,
      clessConfig: EmvUkClessData,
      chipDataMap: HashMap<String, ChipData>
    ) : Emv(0x00, 0x02, length(chipDataMap)) {

      /**
       * Builds the chip map from the AIDs present in both maps, which satisfies the key rule
       * above.
       */
      constructor(contactAids: HashMap<String, TerminalBaseConfig>,
                  clessAids: HashMap<String, TerminalBaseConfig>,
                  contactConfig: EmvUkContactData,
                  clessConfig: EmvUkClessData) : this(
        contactAids,
        clessAids,
        contactConfig,
        clessConfig,
        getChipMap(clessAids, contactAids, contactConfig, clessConfig)
      )

      /**
       * Runs after Emv has written the header with length(chipDataMap), so clessAids must emit
       * exactly that many bytes.
       */
      init {
        RamMessage.clessAids(
          contactAids, clessAids, contactConfig, clessConfig, this.byteBuilder, chipDataMap
        )
      }

      companion object {
        /**
         * Returns, for each AID key shared by both maps, the kernel tags found through
         * addTagValue; later arguments serve as fallback tag numbers. A tag with no value anywhere
         * becomes a null entry, which ChipData counts as zero bytes. AIDs in only one of the maps
         * get no entry and are left out of SetEmvCless entirely.
         */
        fun getChipMap(
          clessAids: HashMap<String, TerminalBaseConfig>,
          contactAids: HashMap<String, TerminalBaseConfig>,
          contactConfig: EmvUkContactData,
          clessConfig: EmvUkClessData
        ): HashMap<String, ChipData> {
          val cashMap = HashMap<String, ChipData>()
          val clessGeneralConfig = clessConfig.terminalGeneralConfig
          val contactGeneralConfig = contactConfig.terminalGeneralConfig
          val clessClessAids = clessAids.keys
          val contactClessAids = contactAids.keys

          // Intersecting the key sets guarantees that both !! lookups below succeed.
          clessClessAids.intersect(contactClessAids).forEach {
            val clessAidConfig = clessAids[it]!!
            val contactAidConfig = contactAids[it]!!
            cashMap[it] = ChipData(arrayOf(
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0x9F40
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF07, 0x9F812B
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF08, 0x9F8127
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF09, 0x9F8126
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0x9F35
              ),
              getTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF8405, 0x9F91851D
              )?.let { value ->
                // the value is sent with its byte order reversed
                ChipTag.createAsciiFromHex(0xDF8405, ImmutableByteBuffer.create(Hex.decode(value).apply { reverse() }))
              },
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF04, 0x9F91870A, 0x9F8129
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF05, 0x9F91870B, 0x9F812A
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF03, 0x9F918709, 0x9F8128
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0x9F1D
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0x9F6D
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0x9F6E
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF44
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF8401, 0x9F918525
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF8402, 0x9F918526
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF8403, 0x9F918527
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF8404, 0x9F918528
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF8406, 0x9F918565
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF8407, 0x9F918561
              ),
              addTagValue(
                clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0xDF54, 0x9F918502
              )
            ))
          }
          return cashMap
        }

        /**
         * Each AID has 24 fixed bytes: its length byte, two bytes of 0x9F09, two zero bytes, the
         * index byte, the 1, three four-byte limits, three bytes of 0x9F33 and the two-byte chip
         * data size. To that come the AID, its chip data and one leading count byte. Example: one
         * five-byte AID with 40 bytes of chip data gives 1 + 24 + 5 + 40 = 70.
         */
        fun length(chipDataMap: HashMap<String, ChipData>) = 1 + chipDataMap.keys.size * 24 + chipDataMap.keys.sumOf {
          Hex.decode(it).size +
            chipDataMap[it]!!.byteSize()
        }
      }
    }

    object ClearAIDList : Emv(0x01, 0x00, 0)

    /**
     * The 28 fixed bytes are five of rid, one of keyIndex, the modulus length byte, the exponent
     * byte and twenty of checksum, so those hex strings must decode to those sizes. Example: a
     * 496-digit modulus is 248 bytes, giving a length of 276.
     */
    class SubmitPublicKey internal constructor(
      rid: String,
      keyIndex: String,
      modulus: String,
      exponent: Int,
      checksum: String
    ) : Emv(0x02, 0x00, 28 + modulus.length / 2) {
      init {
        byteBuilder.add(Hex.decode(rid))
        byteBuilder.add(Hex.decode(keyIndex))
        // The modulus byte count is written in a single byte, which holds values up to 255.
        byteBuilder.add(modulus.length / 2, 1)
        byteBuilder.add(Hex.decode(modulus))
        byteBuilder.add(exponent, 1)
        byteBuilder.add(Hex.decode(checksum))
      }
    }

    object ClearPublicKeys : Emv(0x04, 0x00, 0)

    /**
     * p2 is derived from the negated flag, so enabling and disabling auto-select send different p2
     * values with an empty payload.
     */
    class SetAidAutoSelect(autoSelect: Boolean) : Emv(0x05, (!autoSelect).toByte(), 0)

    /**
     * The 11 fixed bytes are two of timeout, two of languageCode, the count byte and six option
     * bytes, and each entry of languageCodes adds two. Every code must therefore encode to two
     * bytes. Example: three codes give 11 + 6 = 17.
     */
    class ConfigureUi internal constructor(
      languageCode: String,
      languageCodes: Array<String>,
      timeOutSeconds: Int = 0xFFFF,
      hideAddGratuity: Boolean = false,
      forceLeadingTouch: Byte = 0x9,
      exitTouchTransaction: Byte = 0x4,
      gratuityXTip4: Byte = 0x0,
      gratuityPreTax: Boolean = false,
      gratuityPostDigits: Byte = 0x3
    ) :
      Emv(0x06, 0x01, 11 + 2 * languageCodes.size) {
      init {
        byteBuilder.add(timeOutSeconds, 2)
        byteBuilder.add(languageCode.encodeToByteArray())
        byteBuilder.add(languageCodes.size, 1)
        languageCodes.forEach {
          byteBuilder.add(it.encodeToByteArray())
        }
        byteBuilder.add(hideAddGratuity.toByte())
        byteBuilder.add(forceLeadingTouch)
        byteBuilder.add(exitTouchTransaction)
        byteBuilder.add(gratuityXTip4)
        byteBuilder.add(gratuityPreTax.toByte())
        byteBuilder.add(gratuityPostDigits)
      }
    }

    object ClearPaymentSystemSpecificData : Emv(0x23, 0x00, 0)

    /**
     * The four payload bytes are terminalCap, then attributes, then options in two bytes.
     */
    class SetClessOptions(
      options: Int,
      terminalCap: Byte = 0x47.toByte(),
      attributes: Byte = 0x9C.toByte()
    ) : Emv(0x24, 0x00, 4) {
      init {
        byteBuilder.add(terminalCap)
        byteBuilder.add(attributes)
        byteBuilder.add(options, 2)
      }
    }

    /**
     * The 5 covers the AID; both subclasses pass ten hex digits, which decode to five bytes.
     */
    abstract class SetPaymentSystemSpecificData private constructor(aid: String, data: ChipData) :
      Emv(0x22, 0x01, 5 + data.byteSize()) {
      init {
        byteBuilder.add(Hex.decode(aid))
        byteBuilder.add(data)
      }

      /**
       * The secondary constructor below takes each limit from the merged configurations. A null
       * limit or TTQ is left out of the record.
       */
      class Visa internal constructor(
        floorLimit: Int?,
        cvmLimit: Int?,
        transactionLimit: Int?,
        ttq: ByteArray?
      ) : SetPaymentSystemSpecificData("A000000003", ChipData(
        getReaderRiskParameterRecord(
          floorLimit, cvmLimit, transactionLimit, ttq
        )
      )) {
        /**
         * Each value is searched in the contactless AID, contactless general, contact AID and
         * contact general configs, in that order. Floor and CVM limits are parsed as decimal Int,
         * so non-decimal or out-of-range values become null.
         */
        constructor(clessAid: TerminalBaseConfig,
                    clessGeneralConfig: TerminalBaseConfig?,
                    contactConfig: TerminalBaseConfig?,
                    contactGeneralConfig: TerminalBaseConfig?) : this(
          getFloorLimit(clessAid, clessGeneralConfig, contactConfig, contactGeneralConfig),
          getCvmLimit(clessAid, clessGeneralConfig, contactConfig, contactGeneralConfig),
          getTransactionLimit(clessAid, clessGeneralConfig, contactConfig, contactGeneralConfig),
          getTtq(clessAid, clessGeneralConfig, contactConfig, contactGeneralConfig)
        )

        companion object {
          // Builds the 0xDF6B record: a 0x01 byte, a presence byte, a 0x00 byte, then each present
          // field in the fixed order transaction limit, CVM limit, floor limit, TTQ. Bit 0x01 of
          // the presence byte is always set, and bits 0x10, 0x08, 0x04 and 0x02 mark the four
          // fields. Example: only a CVM limit and a floor limit give presence 0x0D and 3 + 4 + 4 =
          // 11 bytes.
          private fun getReaderRiskParameterRecord(
            floorLimit: Int?,
            cvmLimit: Int?,
            transactionLimit: Int?,
            ttq: ByteArray?
          ): ChipTag {
            var identifierBit = 0b00000001.toByte()
            // The initial builder size counts four bytes for ttq, but the bytes added are whatever
            // ttq holds.
            var readerRiskParameterSize = 3

            transactionLimit?.let {
              identifierBit = identifierBit or 0b10000.toByte()
              readerRiskParameterSize += 4
            }
            cvmLimit?.let {
              identifierBit = identifierBit or 0b1000.toByte()
              readerRiskParameterSize += 4
            }
            floorLimit?.let {
              identifierBit = identifierBit or 0b100.toByte()
              readerRiskParameterSize += 4
            }
            ttq?.let {
              identifierBit = identifierBit or 0b10.toByte()
              readerRiskParameterSize += 4
            }

            val identifierData = ByteBuilder(readerRiskParameterSize)
            identifierData.add(0x01.toByte())
            identifierData.add(identifierBit)
            identifierData.add(0x00.toByte())
            transactionLimit?.let {
              identifierData.add(it, 4)
            }
            cvmLimit?.let {
              identifierData.add(it, 4)
            }
            floorLimit?.let {
              identifierData.add(it, 4)
            }
            ttq?.let {
              identifierData.add(it)
            }

            return ChipTag.createAsciiFromHex(
              0xDF6B, ImmutableByteBuffer.create(
                identifierData.toArray()
              )
            )
          }
        }
      }

      /**
       * Sends the kernel version as hex under 0xDF8408; the default "01" is a single byte.
       */
      class Amex(
        expresspayKernelVersion: String = "01"
      ) : SetPaymentSystemSpecificData("A000000025", ChipData(
        ChipTag.createAsciiFromHex(0xDF8408, expresspayKernelVersion)
      ))
    }

    /**
     * Uses p1 0x10 and takes p2 from CardReadType.value. additionalTags are appended after the
     * tags RamTagHelper builds, so in the payload they follow the standard transaction tags.
     */
    class StartTransaction internal constructor(
      cardReadType: CardReadType,
      baseAmount: BigDecimal,
      otherAmount: BigDecimal,
      currency: RamCurrency,
      transactionType: PaymentTransactionType,
      configData: ConfigData,
      additionalTags: Array<ChipTag>,
      transactionDateString: String? = null,
      transactionTimeString: String? = null
    ) : Emv(
      0x10, cardReadType.value(), ChipData(
        RamTagHelper.transactionTags(
          baseAmount,
          otherAmount,
          currency,
          transactionType,
          configData,
          transactionDateString,
          transactionTimeString
        ).also { it.addAll(additionalTags) }.toTypedArray()
      )
    )

    class ContinueTransaction @Throws(PoiLibFailureException::class) constructor(
      paymentAmount: BigDecimal,
      currency: RamCurrency,
      aid: String,
      configData: ConfigData
    ) : Emv(
      0x13, 0, ChipData(
      RamTagHelper.aidConfiguration(paymentAmount, currency, aid, configData.aidConfigs)
    )
    )

    /**
     * Sends the tags that RamTagHelper derives from the host's authorisation response, under p1
     * 0x15.
     */
    class CompleteTransaction(hostResponseData: HostResponseData) : Emv(
      0x15, 0, ChipData(RamTagHelper.authResponseTags(hostResponseData))
    )

    object OverrideApplicationSelection : Emv(0x11, 0x00, 0)

    class FinalApplicationSelection internal constructor(aid: String) : Emv(0x12, 0x00, Hex.decode(aid))

    object PinBypass : Emv(0x14, 0x00, 0)

    /**
     * Stop and StopWithMessage share p1 0x16. Stop sends a fixed tag with value 01, while
     * StopWithMessage sends the given text as an ASCII 0xDF73 tag.
     */
    object Stop : Emv(0x16, 0, ChipData(ChipTag.createAsciiFromHex(57198, "01")))

    class StopWithMessage(removeCardMessage: String) :
      Emv(0x16, 0, ChipData(ChipTag.createAscii(0xDF73, removeCardMessage)))

    /**
     * The variants differ only in p2 and their tag list. The payload lists each tag id followed by
     * a one-byte length and carries no values.
     */
    sealed class ConfigureDol private constructor(p2: Byte, tagLengths: List<RamTagHelper.RamChipTag>) :
      Emv(0x07, p2, buildPayload(tagLengths)) {

      object Amount : ConfigureDol(0x00, RamTagHelper.amountDolTags)

      object Online : ConfigureDol(0x01, RamTagHelper.onlineDolTags)

      object Response : ConfigureDol(0x02, RamTagHelper.responseDolTags)

      object ClessResponse : ConfigureDol(0x03, RamTagHelper.contactlessResponseDolTags)

      object ClessOnline : ConfigureDol(0x04, RamTagHelper.contactlessOnlineDolTags)

      companion object {
        private fun buildPayload(tagList: List<RamTagHelper.RamChipTag>): ByteArray {
          // Sizes the builder as each tag id's byte size plus one length byte per tag, matching
          // what the loop writes.
          val size = tagList.sumOf { byteSize(it.tagId) + 1 }
          val byteBuilder = ByteBuilder(size)
          tagList.forEach {
            byteBuilder.add(it.tagId)
            byteBuilder.add(it.length, 1)
          }
          return byteBuilder.toArray()
        }
      }
    }
  }

  /**
   * Data file commands use instruction 0x80, p1 0xED and a sub-command byte that selects the file
   * operation.
   */
  abstract class DataFileCommand : RamMessage {
    companion object {
      private const val DOWNLOAD_COMMAND_ID: Byte = 0xED.toByte()
      const val MAX_BLOCK_SIZE = 0x401 //1025
      private const val DATA_INS: Byte = 0x80.toByte()

      /**
       * Paths are encoded as US-ASCII, so for ASCII paths path.length equals the encoded byte
       * count used by the length bytes and size hints.
       */
      private fun toDfsBytes(filePath: String): ByteArray =
        filePath.toByteArray(StandardCharsets.US_ASCII)
    }

    private constructor(size: Int) : super(size)

    /**
     * Fixed frame for sub-commands without file data: FF 80 ED, then the bytes 1 and 0 as the
     * length field, then the sub-command. GetDFSStatus is thus FF 80 ED 01 00 0C before the
     * trailing zero.
     */
    private constructor(subCommand: Byte) : this(6) {
      byteBuilder.add(0xFF.toByte(), DATA_INS, DOWNLOAD_COMMAND_ID, 1, 0)
      byteBuilder.add(subCommand)
    }

    /**
     * The capacity covers three header bytes, two length bytes and the sub-command byte. The
     * two-byte length is fileInfoLength + 1, so it also counts the sub-command byte. Example:
     * ReadDataFile with a ten-character path writes a length of 11.
     */
    private constructor(subCommand: Int, fileInfoLength: Int) : this(fileInfoLength + 6) {
      byteBuilder.add(0xFF.toByte(), DATA_INS, DOWNLOAD_COMMAND_ID)
      byteBuilder.add(fileInfoLength + 1, 2, true)
      byteBuilder.add(subCommand.toByte())
    }

    object GetDFSStatus : DataFileCommand(12.toByte())

    object AddAllDataFiles : DataFileCommand(6.toByte())

    /**
     * The +3 in the file info length is the path length byte plus the two-byte data size.
     */
    class CreateDataFile internal constructor(path: String, data: ByteArray) : DataFileCommand(
      4, path.length + data.size + 3
    ) {
      init {
        byteBuilder.add(path.length.toByte())
        byteBuilder.add(toDfsBytes(path))
        byteBuilder.add(data.size, 2, true)
        byteBuilder.add(data)
      }
    }

    /**
     * The +7 is the four-byte offset, the path length byte and the two-byte block size.
     */
    class WriteDataBlock internal constructor(path: String, data: ImmutableByteBuffer, offset: Int) : DataFileCommand(5, path.length + data.size() + 7) {
      init {
        skipLogging = true
        byteBuilder.add(offset, 4, true)
        byteBuilder.add(path.length.toByte())
        byteBuilder.add(toDfsBytes(path))
        byteBuilder.add(data.size(), 2, true)
        byteBuilder.add(data)
      }
    }

    /**
     * The file info is the path alone, with no length byte before it. ReadLargeDataFile,
     * DeleteFile and ListFiles use the same layout with sub-commands 8, 9 and 11.
     */
    class ReadDataFile internal constructor(path: String) : DataFileCommand(7, path.length) {
      init {
        byteBuilder.add(toDfsBytes(path))
      }
    }

    class ReadLargeDataFile internal constructor(val path: String) : DataFileCommand(8, path.length) {
      init {
        byteBuilder.add(toDfsBytes(path))
        skipLogging = true
      }
    }

    class DeleteFile internal constructor(path: String) : DataFileCommand(9, path.length) {
      init {
        byteBuilder.add(toDfsBytes(path))
      }
    }

    class ListFiles internal constructor(val path: String) :
      DataFileCommand(11, path.length) {
      init {
        byteBuilder.add(toDfsBytes(path))
        skipLogging = true
      }
    }
  }

  /**
   * The card, display and keypad commands from here on pass instruction, p1 and p2 directly to
   * RamMessage's constructors. Commands without a payload send no length byte.
   */
  object CancelWait : RamMessage(0x0B, 0x00, 0)

  object CardInsertionStatus : RamMessage(0x01, 0x00, 0)

  /**
   * A null timeout becomes 0xFFFF. The two timeout bytes form the payload, preceded by a one-byte
   * length of 2.
   */
  class WaitForInsertion(timeout: Int? = null) :
    RamMessage(0x01, 0x01, 0, (timeout ?: 0xFFFF).toByteArray(2))

  class WaitForRemoval internal constructor(data: ByteArray) : RamMessage(
    0x01, 0x02, 0, data
  )

  class LockUnlockCard(p2: Byte) : RamMessage(0x01, 0x05, p2)

  object PowerDownCard : RamMessage(0x02, 0x00, 0)

  object PowerUpCard : RamMessage(0x02, 0x01, 0)

  object WarmResetCard : RamMessage(0x02, 0x02, 0)

  /**
   * The four-byte payload is the timeout in two bytes followed by the values 1 and 2.
   */
  class ReadMagneticStripe(timeout: Int = 0xFFFF) : RamMessage(
    0x03, 0x02, 0, ByteBuilder(4).apply {
      add(timeout.toByteArray(2))
      add(1)
      add(2)
    }.toArray()
  )

  /**
   * Display commands all use instruction 0x04 and p1 0x00, and differ only in p2.
   */
  sealed class Display private constructor(p2: Byte) : RamMessage(0x04.toByte(), 0x00, p2) {
    override val name = "Display.${javaClass.simpleName}"

    object Clear : Display(0x04)

    object IdleScreen : Display(0x10)

    object StopIdleScreen : Display(0x11)
  }

  /**
   * Two prefix bytes, 01 01, come before the text, so the length byte is the text size plus two; a
   * five-byte text gives 7.
   */
  class DisplayText internal constructor(displayText: ByteArray) : RamMessage(
    0x05, 0x00, 0x00, 2 + displayText.size, 1
  ) {
    init {
      byteBuilder.add(byteArrayOf(0x01, 0x01))
      byteBuilder.add(displayText)
    }

    /**
     * The text is encoded as UTF-8 by Kotlin's default, so the length counts bytes, not
     * characters.
     */
    constructor(displayText: String) : this(displayText.toByteArray())
  }

  /**
   * Uses the same instruction as DisplayText but p2 1, and the caller supplies the whole payload.
   */
  class DisplayCodeTableText internal constructor(data: ByteArray) : RamMessage(5, 0, 1, data)

  enum class KeypadType(val value: Byte) {
    Single(0x00),
    Monetary(0x02)
  }

  /**
   * p2 carries the keypad type: 0x00 for single, 0x02 for monetary.
   */
  class ReadKeypad internal constructor(keypadType: KeypadType, data: ByteArray) :
    RamMessage(0x09, 0x00, keypadType.value, data)

  /**
   * UI commands use instruction 0x0F and p1 0x00. Their payload is built by the companion helpers
   * and carries a one-byte length.
   */
  abstract class UiCommands private constructor(p2: Byte, buffer: ByteArray) : RamMessage(0xF, 0x0, p2, buffer) {

    /**
     * Confirm-amount screen with empty OK and Cancel texts, so both text length bytes are zero.
     * The timeout of 30000 and the final 0x01 are fixed.
     */
    class AmountConfirmation internal constructor(
      languageCode: String,
      amount1: RamAmount
    ) :
      UiCommands(
        0x00, asyncPinpadCommand(
        Title.Sale,
        languageCode.encodeToByteArray(),
        true,
        30000,
        ScreenType.ConfirmAmount.value,
        "",
        "",
        amount1,
        0x01
      )
      )

    /**
     * Shows the base and cashback amounts on the cashback screen, under p2 0x01.
     */
    class Cashback internal constructor(
      languageCode: String,
      amount1: RamAmount,
      amount2: RamAmount
    ) : UiCommands(
      0x01, asyncAmountCommand(
      Title.Sale, languageCode.encodeToByteArray(), true, 30000,
      ScreenType.Cashback.value, amount1, amount2, 0x01
    )
    )

    /**
     * Shows the base and converted amounts on the first DCC selection screen, under p2 0x02.
     */
    class ConfirmDcc internal constructor(
      languageCode: String, baseAmount: RamAmount,
      dccAmount: RamAmount
    ) : UiCommands(
      0x02, asyncPinpadDCC(
      Title.Sale, languageCode.encodeToByteArray(), true, 30000,
      ScreenType.DCCFirstPinpadDCCSelection.value, baseAmount, dccAmount, 0x01
    )
    )

    companion object {
      /**
       * After the header come the length-prefixed OK text, the length-prefixed Cancel text, the
       * amount and callGateway. The extra capacity of 10 plus both text lengths counts seven bytes
       * for the amount.
       */
      private fun asyncPinpadCommand(
        title: Title,
        resourceIdentifier: ByteArray,
        showAmount: Boolean,
        timeout: Int,
        screenType: Byte,
        transactionButtonOk: String,
        transactionButtonCancel: String,
        baseAmount: RamAmount,
        callGateway: Byte
      ): ByteArray {

        return addUiCommandHeader(
          title,
          resourceIdentifier,
          showAmount,
          timeout,
          screenType,
          10 + transactionButtonOk.length + transactionButtonCancel.length
        ).apply {
          add(transactionButtonOk.length.toByte())
          add(transactionButtonOk.encodeToByteArray())
          add(transactionButtonCancel.length.toByte())
          add(transactionButtonCancel.encodeToByteArray())
          add(baseAmount.toByteArray())
          add(callGateway)
        }.toArray()
      }

      /**
       * The body is the two amounts and callGateway; the capacity of 15 counts seven bytes per
       * amount.
       */
      private fun asyncAmountCommand(
        title: Title,
        resourceIdentifier: ByteArray,
        showAmount: Boolean,
        timeout: Int,
        screenType: Byte,
        baseAmount: RamAmount,
        cashbackAmount: RamAmount,
        callGateway: Byte
      ): ByteArray {
        return addUiCommandHeader(title, resourceIdentifier, showAmount, timeout, screenType, 15).apply {
          add(baseAmount.toByteArray())
          add(cashbackAmount.toByteArray())
          add(callGateway)
        }.toArray()
      }

      @Suppress("SameParameterValue")
      private fun asyncPinpadDCC(
        title: Title,
        resourceIdentifier: ByteArray,
        showAmount: Boolean,
        timeout: Int,
        screenType: Byte,
        baseAmount: RamAmount,
        dccAmount: RamAmount,
        callPinEntry: Byte
      ): ByteArray {
        // The body is the base amount, a 0x07 byte, the DCC amount, two zero bytes and
        // callPinEntry; the 18 counts seven bytes per amount.
        return addUiCommandHeader(title, resourceIdentifier, showAmount, timeout, screenType, 18).apply {
          add(baseAmount.toByteArray())
          add(0x07)
          add(dccAmount.toByteArray())
          add(0x00)
          add(0x00)
          add(callPinEntry)
        }.toArray()
      }

      /**
       * Writes the seven-byte header shared by all three UI payloads: title, the language code
       * bytes, a show-amount flag, the timeout in two bytes and the screen type. The seven assumes
       * a two-byte language code. bytesNotUsed only enlarges the initial capacity for the body the
       * caller appends.
       */
      private fun addUiCommandHeader(
        title: Title,
        resourceIdentifier: ByteArray,
        showAmount: Boolean,
        timeout: Int,
        screenType: Byte,
        bytesNotUsed: Int
      ) = ByteBuilder(7 + bytesNotUsed).apply {
        add(title.value)
        add(resourceIdentifier)
        // The flag is inverted: 0x00 means the amount is shown.
        add(if (showAmount) 0x00.toByte() else 0x01.toByte())
        add(timeout.toByteArray(2))
        add(screenType)
      }

    }

  }

  class GenerateBeep internal constructor(data: ByteArray) : RamMessage(0x0A, 0x00, 0x00, data)

  class LedControl internal constructor(p2: Byte) : RamMessage(0x0A, 0x01, p2)

  class WaitForEvent internal constructor(p2: Byte, data: ByteArray) :
    RamMessage(0x0C, 0x00, p2, data)

  /**
   * Uses instruction 0x0D with p1 0x01, and the payload is preceded by a one-byte length.
   */
  class MenuSelection internal constructor(data: ByteArray) :
    RamMessage(0x0D, 0x01, 0, data) {
    companion object {
      fun generate(title: String, languageCode: String): MenuSelection {
        val byteBuilder = ByteBuilder()
        byteBuilder.add(0x01)
        return MenuSelection(byteBuilder.toArray())
      }
    }
  }

  /**
   * Instruction 0x84 is shared by GetKsn, both encryption settings and ManualCardRead, which
   * differ only in p1 and p2.
   */
  object GetKsn : RamMessage(0x84.toByte(), 0x00, 0)

  object SetEncryptionLegacy : RamMessage(0x84.toByte(), 0x05, 0x99.toByte())

  object SetEncryptionNew : RamMessage(0x84.toByte(), 0x05, 0x00)

  class ManualCardRead(manualRead: Boolean) : RamMessage(
    0x84.toByte(), 0x01, (if (manualRead) 0x01 else 0x00).toByte()
  )

  /**
   * The payload length is written as two bytes, high byte first; 300 bytes give 0x01 then 0x2C.
   * Only the low 16 bits of the size are kept.
   */
  class ConfirmationPromptEcrScreen(p2: Byte, data: ByteArray) : RamMessage(
    0x10, 0x01, p2, (data.size shr 8).toByte(), data.size.toByte(), data
  )

  class CardReadType(
    private val enableMagStripe: Boolean,
    private val enableContactless: Boolean,
    private val enableContactChip: Boolean
  ) {

    /**
     * Adds a bit for each disabled interface: 0x04 for magnetic stripe, 0x02 for contactless, 0x01
     * for contact chip. All enabled gives 0x00, and only contactless enabled gives 0x05.
     */
    fun value(): Byte {
      var value = 0x00
      if (!enableMagStripe) {
        value += 0x04
      }
      if (!enableContactless) {
        value += 0x02
      }
      if (!enableContactChip) {
        value += 0x01
      }

      return value.toByte()
    }
  }

  companion object {
    private val emptyByteArray = byteArrayOf()

    /**
     * Writes the records sized by SetEmvCless.length. First comes a count byte of chipMap.size,
     * then one record per clessAids key present in chipMap, in the key order of clessAids.
     */
    private fun clessAids(
      contactAids: HashMap<String, TerminalBaseConfig>,
      clessAids: HashMap<String, TerminalBaseConfig>,
      contactGeneralConfig: EmvUkContactData,
      clessGeneralConfig: EmvUkClessData,
      byteBuilder: ByteBuilder,
      chipMap: HashMap<String, ChipData>
    ) {

      val clessConfig = clessGeneralConfig.terminalGeneralConfig
      val contactConfig = contactGeneralConfig.terminalGeneralConfig
      val cardAids = clessAids.keys.toTypedArray()

      byteBuilder.add(chipMap.size, 1)

      // index is the position among all clessAids keys, so keys skipped for having no chip data
      // leave gaps in the written index values.
      cardAids.forEachIndexed { index, aid ->
        if(chipMap.containsKey(aid)) {
          val cardAidBytes = Hex.decode(aid)
          val clessAidConfig = clessAids[aid]!!
          val contactAidConfig = contactAids[aid]!!
          byteBuilder.add(cardAidBytes.size, 1)
          byteBuilder.add(cardAidBytes)
          byteBuilder.add(
            Hex.decode(
              getTagValue(
                clessAidConfig, clessConfig, contactAidConfig, contactConfig, 0x9F09
              )
            )
          )
          // The two zero bytes, the index and the constant 1 repeat the fixed tail of the contact
          // records written by contactAids.
          byteBuilder.add(0, 2)
          byteBuilder.add(index, 1)
          byteBuilder.add(1, 1)

          // Both four-byte limits are parsed as decimal Long, and a missing or non-numeric value
          // is sent as 0.
          val cvm = getTagValue(
            clessAidConfig, clessConfig, contactAidConfig, contactConfig, 0x9F92810F
          )?.toLongOrNull() ?: 0L

          val cvmReq = getTagValue(
            clessAidConfig, clessConfig, contactAidConfig, contactConfig, 0x9F92810E
          )?.toLongOrNull() ?: 0L

          // Only the contactless AID config is consulted for this limit, unlike the four-config
          // lookups around it.
          val transactionLimit = getTransactionLimitTagValue(clessAidConfig)
          // The arguments put the contact AID and contact general configs first, so for 0x9F33
          // contact values win over contactless ones, the reverse of the other lookups.
          val terminalCapabilities = getTagValue(
            contactAidConfig, contactConfig, clessAidConfig, clessConfig, 0x9F33
          )

          byteBuilder.add(cvm, 4)
          byteBuilder.add(cvmReq, 4)
          byteBuilder.add(transactionLimit, 4)
          byteBuilder.add(Hex.decode(terminalCapabilities))

          // The chip data is preceded by its two-byte size, which is part of the 24 fixed bytes in
          // SetEmvCless.length.
          chipMap[aid]!!.let {
            byteBuilder.add(it.byteSize(), 2)
            byteBuilder.add(it)
          }
        }
      }
    }

    // hex value first, then the decimal value, then the maximum
    private fun getTransactionLimitTagValue(clessConfig: TerminalBaseConfig) =
      (clessConfig[0x9F91851C]?.toLongOrNull(16) ?: clessConfig[0x9F92810D]?.toLongOrNull() ?: 0xFFFFFFFFL)

    /**
     * Parses 0x9F92810F as a decimal Int. A missing, non-decimal or out-of-range value gives null,
     * which drops that field from the Visa record.
     */
    private fun getFloorLimit(
      clessAidConfig: TerminalBaseConfig,
      clessGeneralConfig: TerminalBaseConfig?,
      contactAidConfig: TerminalBaseConfig?,
      contactGeneralConfig: TerminalBaseConfig?
    ) = getTagValue(
      clessAidConfig,
      clessGeneralConfig,
      contactAidConfig,
      contactGeneralConfig,
      0x9F92810F
    )?.toIntOrNull()

    private fun getCvmLimit(
      clessAidConfig: TerminalBaseConfig,
      clessGeneralConfig: TerminalBaseConfig?,
      contactAidConfig: TerminalBaseConfig?,
      contactGeneralConfig: TerminalBaseConfig?
    ) = getTagValue(
      clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0x9F92810E
    )?.toIntOrNull()

    /**
     * Unlike getTransactionLimitTagValue, this checks the decimal 0x9F92810D before the hex
     * 0x9F91851C, and tries both in one config before moving to the next. A hex value above Int
     * range, such as FFFFFFFF, parses to null, so the search continues in the next config.
     */
    private fun getTransactionLimit(
      clessAidConfig: TerminalBaseConfig,
      clessGeneralConfig: TerminalBaseConfig?,
      contactAidConfig: TerminalBaseConfig?,
      contactGeneralConfig: TerminalBaseConfig?
    ) = listOfNotNull(clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig).firstNotNullOfOrNull {
      it[0x9F92810D]?.toIntOrNull() ?: it[0x9F91851C]?.toIntOrNull(16)
    }

    /**
     * The TTQ is the decoded 0x9F66 value, or null when no config holds it.
     */
    private fun getTtq(
      clessAidConfig: TerminalBaseConfig,
      clessGeneralConfig: TerminalBaseConfig?,
      contactAidConfig: TerminalBaseConfig?,
      contactGeneralConfig: TerminalBaseConfig?
    ) = getTagValue(
      clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0x9F66
    )?.let { Hex.decode(it) }

    /**
     * Wraps the hex string found in a ChipTag under the primary tag number, even when the value
     * came from an alternate reference. A missing value gives null.
     */
    private fun addTagValue(
      clessAidConfig: TerminalBaseConfig,
      clessConfig: TerminalBaseConfig?,
      contactAidConfig: TerminalBaseConfig?,
      contactConfig: TerminalBaseConfig?,
      tag: Int,
      alternateReference: Long? = null,
      secondaryAlternateReference: Long? = null
    ): ChipTag? {
      val tagValue = getTagValue(
        clessAidConfig, clessConfig, contactAidConfig, contactConfig, tag, alternateReference, secondaryAlternateReference
      )
      return tagValue?.let { ChipTag.createAsciiFromHex(tag, it) }
    }

    /**
     * Widens the Int tag to Long so that Int tags and Long alternate references share one lookup.
     */
    private fun getTagValue(
      clessAidConfig: TerminalBaseConfig,
      clessConfig: TerminalBaseConfig?,
      contactAidConfig: TerminalBaseConfig?,
      contactConfig: TerminalBaseConfig?,
      tag: Int,
      alternateReference: Long? = null,
      secondaryAlternateReference: Long? = null
    ): String? = getTagValue(
      clessAidConfig, clessConfig, contactAidConfig, contactConfig, tag.toLong(), alternateReference, secondaryAlternateReference
    )

    // looks the tag up in each configuration in turn, the first value found wins
    private fun getTagValue(
      clessAidConfig: TerminalBaseConfig,
      clessConfig: TerminalBaseConfig?,
      contactAidConfig: TerminalBaseConfig?,
      contactConfig: TerminalBaseConfig?,
      tag: Long,
      alternateReference: Long? = null,
      secondaryAlternateReference: Long? = null
    ): String? = getTagValue(clessAidConfig, tag, alternateReference, secondaryAlternateReference)
      ?: clessConfig?.let { getTagValue(it, tag, alternateReference, secondaryAlternateReference) }
      ?: contactAidConfig?.let { getTagValue(it, tag, alternateReference, secondaryAlternateReference) }
      ?: contactConfig?.let { getTagValue(it, tag, alternateReference, secondaryAlternateReference) }

    /**
     * Within one config, the primary tag is tried first, then alternateReference, then
     * secondaryAlternateReference. With the four-config chain above, an alternate tag in an
     * earlier config wins over the primary tag in a later one. Example: for 0xDF07, a 0x9F812B
     * value in the contactless AID config is used even when the contactless general config holds
     * 0xDF07.
     */
    private fun getTagValue(
      config: TerminalBaseConfig,
      tag: Long,
      alternateReference: Long?,
      secondaryAlternateReference: Long?
    ): String? = config[tag]
      ?: alternateReference?.let { config[it] }
      ?: secondaryAlternateReference?.let { config[it] }

    /**
     * Looks a tag up in the AID config, then the contactless general config, then the contact
     * general config, with no alternate references.
     */
    private fun getTagValueOrGeneralConfig(
      tag: Long,
      aidConfig: TerminalBaseConfig,
      clessData: EmvUkClessData,
      contactData: EmvUkContactData
    ): String? = aidConfig[tag]
      ?: clessData.terminalGeneralConfig[tag]
      ?: contactData.terminalGeneralConfig[tag]

    /**
     * A fixed English locale keeps the formatted digits ASCII whatever the default locale is.
     */
    private fun dateToByteString(date: Date) =
      SimpleDateFormat("yyyyMMddHHmmss", Locale("en"))
        .format(date).toByteArray()

    /**
     * Writes a count byte, then for each AID its length byte, the AID, the decoded 0x9F09 value,
     * two zero bytes, its index in terminalAidConfigs and a 1.
     */
    private fun contactAids(contactData: EmvUkContactData, byteBuilder: ByteBuilder) {
      val contactAidConfigs = contactData.terminalAidConfigs
      // The count is a single byte, holding up to 255 AIDs.
      byteBuilder.add(contactAidConfigs.size.toByte())
      contactAidConfigs.forEachIndexed { index, aidConfig ->
        val cardAidBytes = Hex.decode(aidConfig[0x9F06])
        byteBuilder.add(cardAidBytes.size, 1)
        byteBuilder.add(cardAidBytes)
        byteBuilder.add(Hex.decode(aidConfig[0x9F09]))
        byteBuilder.add(0, 2)
        byteBuilder.add(index, 1)
        byteBuilder.add(1, 1)
      }
    }
  }

  /**
   * Codes written as the screen-type byte of the UI command header.
   */
  private enum class ScreenType(val value: Byte) {
    Cashback(0x06),
    UnionPayUsePin(0x0B),
    LinkPaymentCard(0x1D),
    ConfirmPhone(0x1E),
    CardNotRecognized(0x1F),
    ConfirmAmount(0x20),
    ConfirmTotal(0x21),
    AddGratuity(0x22),
    AddPaymentCard(0x1C),
    DCCFirstPinpadDCCSelection(0x0B),
    DCCFinalPinpadDCCSelection(0x0C)
  }

  /**
   * Written as the first byte of every UI command payload.
   */
  enum class Title(val value: Byte) {
    Sale(0x01),
    Refund(0x02),
    Reversal(0x03)
  }

  /**
   * Holds tags that may be null; a null tag adds nothing to byteSize.
   */
  class ChipData(private val tags: Array<out ChipTag?>) {
    constructor(tag: ChipTag?) : this(arrayOf(tag))

    /**
     * Each non-null tag counts one byte plus the size of its id and of its value, so a two-byte id
     * with a four-byte value counts 7.
     */
    fun byteSize() = tags.toList().sumOf {
      it?.let {
        1 + byteSize(it.id) + it.value.size
      } ?: 0
    }

    /**
     * Null entries are passed to action as well, so callers must handle them.
     */
    fun forEach(action: (ChipTag?) -> Unit) {
      for (chipTag in tags) {
        action(chipTag)
      }
    }
  }

  enum class RamInputType(val value: Int) {
    Undefined(0x00),
    CancelKey(0x1B),
    CorrectKey(0x7F),
    EnterKey(0x0D),
    F1Key(0x81),
    F2Key(0x82),
    F3Key(0x83),
    F4Key(0x84),
    Timeout(0x8E),
    MKey(0x4D),
    DotKey(0x23);

    companion object {
      /**
       * Maps a reply code to its input type; codes with no match give Undefined, as does 0x00.
       */
      fun getInputType(value: Int) = values().firstOrNull {
        it.value == value
      } ?: Undefined
    }
  }

  enum class RamFormTypes {
    None,
    SplitInputAndDisplayCommands,
    MenuSelection,
    PromptForKeypress,
    MenuSelectionEnhanced,
    PromptForKeypressEnhanced,
    DccChoose,
    DccChooseV2,
    DccConfirm
  }

  enum class UserInputMode {
    SingleKey,
    CustomForm
  }

}
