/*
 * Loads EMV contact and contactless configuration from XML files in the app's private storage,
 * seeding each file from a bundled raw resource the first time, and turns the parsed data into
 * reader-side sets of AIDs and public keys. initializeConfiguration empties the sets and runs the
 * contact step before the contactless step, because contactless AID records merge in the parsed
 * contact data. Each step copies, parses through the shared serializer, then extracts keys and
 * AIDs. A bad customised file is deleted and its error rethrown, while extraction errors are only
 * logged. Top-level helpers build the DRL TLV, hex-format limits and test an AID's RID prefix.
 */
package com.valrefen.rua.data

import com.valrefen.poilib.chip.EmvConfigHelper
import com.valrefen.poilib.chip.EmvConfigSerializer
import com.valrefen.poilib.chip.TerminalBaseConfig
import com.valrefen.rua.NO_LIMIT_DEFAULT
import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.poilib.ContactlessPriorityFlag
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.EmvClessData
import com.valrefen.poilib.chip.EmvContactData
import com.valrefen.poilib.chip.Pair
import com.valrefen.rua.R
import com.valrefen.rua.RuaContext
import com.valnetia.roamreaderunifiedapi.constants.DeviceType
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier
import com.valnetia.roamreaderunifiedapi.data.PublicKey
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * One serializer instance shared by every deserialzeConfig call, for both configuration types.
 */
private val serializer = EmvConfigSerializer.getInstance()

private const val DEFAULT_TERMINAL_CAPABILITIES_CLESS = "000000"

private const val DEFAULT_PRIORITY_INDEX = "00"

private const val DEFAULT_APPLICATION_SELECTION_INDICATOR_PREFERRED = "03"
private const val DEFAULT_APPLICATION_SELECTION_INDICATOR_DEFAULT = "01"

private const val DEFAULT_APPLICATION_VERSION_NUMBER_2 = "0000"

private const val confDirName = "Rua"

private const val emvConfFilename = "emvcontact.xml"
private const val emvclConfFilename = "emvcless.xml"

private const val RID_JCB = "A000000065"
private const val RID_UNIONPAY = "A000000333"
private const val RID_MAESTRO = "A000000004"

/*
 * Generates the DRL TLV string
 */
internal fun generateDRLTLV(config: TerminalBaseConfig): String {
    val payload = StringBuilder()

    // An AID with no dynamic reader limits contributes an empty string, so addClessApplicationIds
    // appends nothing after its TLV.
    if (config.dynamicReaderLimits.isEmpty()) {
        return ""
    }

    // Each entry adds one fixed-order record: limit, then the default, denial and online values,
    // each with spaces removed and a default when absent. Example: an entry holding only a limit
    // of "00 00 10 00" yields "00001000" followed by 36 zeros.
    for (drl in config.dynamicReaderLimits) {
        val limit = drl[0x9F918217L]?.replace(" ", "") ?: "FF"
        val tacDefault = drl[0x9F92810DL]?.replace(" ", "") ?: "000000000000"
        val tacDenial = drl[0x9F92810EL]?.replace(" ", "") ?: "000000000000"
        val tacOnline = drl[0x9F92810FL]?.replace(" ", "") ?: "000000000000"
        payload.append("$limit$tacDefault$tacDenial$tacOnline")
    }
    // All records are concatenated and wrapped once under tag 0xDF8242L, so two entries give a
    // single TLV whose value holds both records back to back.
    return EmvConfigHelper.formTagLengthValueString(0xDF8242L, payload.toString())
}

/**
 * isJcb, isCUP and isMaestro are plain case-sensitive prefix tests, so the string must already be
 * free of spaces; addClessApplicationIds strips the RID before calling them.
 */
fun String.isJcb(): Boolean {
    return startsWith(RID_JCB)
}

fun String.isCUP(): Boolean {
    return startsWith(RID_UNIONPAY)
}

fun String.isMaestro(): Boolean {
    return startsWith(RID_MAESTRO)
}

internal const val PROMPT_DISPLAY_TIME = 5_000

/**
 * Removes spaces, parses the rest as a decimal Int and prints it as eight uppercase hex digits,
 * falling back to NO_LIMIT_DEFAULT on null. Example: "10 000" becomes 10000, formatted as
 * "00002710". Text that is not a decimal integer makes toInt throw NumberFormatException.
 */
fun String?.toHexOrDefault(): String {
    val dec = this?.replace(" ", "")?.toInt() ?: NO_LIMIT_DEFAULT
    return String.format("%08X", dec)
}

/**
 * Owns the parsed EMV data and the AID and key sets derived from it for one reader; the RuaContext
 * passed in supplies the device type and the contactless priority setting.
 */
class DeviceConfiguration(private val context: RuaContext) {
    /**
     * Holds contactless transaction switches with default values; construct it with named
     * arguments to change individual ones.
     */
    class ContactlessTransactionOptions(
        val isCvmSupported: Boolean = true,
        val isAmexSupported: Boolean = true,
        val enableCryptogram17: Boolean = true,
        val enableOnlineCryptogram: Boolean = true,
        val enableOnline: Boolean = true,
        val enableMagStripe: Boolean = false,
        val enableMagChip: Boolean = true,
        val enableQVSDC: Boolean = true,
        val enableMSD: Boolean = false,
        val isDPASEmvSupported: Boolean = true,
        val isDPASMsrSupported: Boolean = false,
        val disableDiscoverIssuerScript: Boolean = false,
        val contactlessOutcomeDisplayTime: Int = 0
    )

    /**
     * Both stay null until the matching configure step parses a file. clearConfiguration does not
     * reset them, so after a skipped or failed parse they keep the value from an earlier
     * initializeConfiguration call.
     */
    var emvContactData: EmvContactData? = null
    var emvClessData: EmvClessData? = null

    /**
     * Rebuilt on each initializeConfiguration: contact AIDs, contactless AIDs, and one key set
     * filled from both interfaces.
     */
    val applicationIdsContact:HashSet<ApplicationIdentifier> = HashSet()
    val applicationIdsCless:HashSet<ApplicationIdentifier> = HashSet()
    val publicKeys:HashSet<PublicKey> = HashSet()
    val amountDataObjectListContact: List<Parameter> = listOf(
        Parameter.AmountAuthorizedNumeric,
        Parameter.ApplicationExpirationDate,
        Parameter.ApplicationIdentifier,
        Parameter.TerminalApplicationIdentifier,
        Parameter.ApplicationInterchangeProfile,
        Parameter.ApplicationLabel,
        Parameter.ApplicationPreferredName,
        Parameter.PAN,
        Parameter.PANSequenceNumber,
        Parameter.ApplicationUsageControl,
        Parameter.CardHolderName,
        Parameter.DedicatedFileName,
        Parameter.InterfaceDeviceSerialNumber,
        Parameter.IssuerCodeTableIndex,
        Parameter.IssuerCountryCode,
        Parameter.LanguagePreference,
        Parameter.ServiceCode,
        Parameter.TerminalCountryCode,
        Parameter.TerminalFloorLimit,
        Parameter.TerminalVerificationResults,
        Parameter.Track2EquivalentData,
        Parameter.ApplicationCurrencyCode,
        Parameter.ApplicationCurrencyExponent,
        Parameter.TransactionStatusInformation,
        Parameter.ApplicationPriorityIndicator,
        Parameter.ApplicationEffectiveDate,
        Parameter.ApplicationTransactionCounter,
        Parameter.OnGuardKSN)

    /**
     * Also forms the tail of onlineDataObjectListCless.
     */
    val onlineDataObjectListContact: List<Parameter> = listOf(
        Parameter.AdditionalTerminalCapabilities,
        Parameter.AmountAuthorizedNumeric,
        Parameter.AmountOtherNumeric,
        Parameter.ApplicationCryptogram,
        Parameter.ApplicationExpirationDate,
        Parameter.ApplicationIdentifier,
        Parameter.TerminalApplicationIdentifier,
        Parameter.ApplicationInterchangeProfile,
        Parameter.ApplicationLabel,
        Parameter.ApplicationPreferredName,
        Parameter.PAN,
        Parameter.PANSequenceNumber,
        Parameter.ApplicationTransactionCounter,
        Parameter.TerminalApplicationVersionNumber,
        Parameter.CardHolderName,
        Parameter.CardholderNameExtended,
        Parameter.CardholderVerificationMethodResult,
        Parameter.CryptogramInformationData,
        Parameter.DedicatedFileName,
        Parameter.InterfaceDeviceSerialNumber,
        Parameter.IssuerApplicationData,
        Parameter.IssuerCodeTableIndex,
        Parameter.POSEntryMode,
        Parameter.ServiceCode,
        Parameter.TerminalCapabilities,
        Parameter.TerminalCountryCode,
        Parameter.TerminalFloorLimit,
        Parameter.TerminalType,
        Parameter.TerminalVerificationResults,
        Parameter.Track2EquivalentData,
        Parameter.TransactionCurrencyCode,
        Parameter.TransactionCurrencyExponent,
        Parameter.TransactionDate,
        Parameter.TransactionSequenceCounter,
        Parameter.ApplicationUsageControl,
        Parameter.TransactionStatusInformation,
        Parameter.TransactionTime,
        Parameter.TransactionType,
        Parameter.UnpredictableNumber,
        Parameter.ApplicationEffectiveDate,
        Parameter.OnlinePINSMID,
        Parameter.OnlinePINBlock,
        Parameter.OnGuardKSN,
        Parameter.TransactionCategoryCode)

    val responseDataObjectListContact: List<Parameter> = listOf(
        Parameter.PAN,
        Parameter.AdditionalTerminalCapabilities,
        Parameter.AmountAuthorizedNumeric,
        Parameter.AmountOtherNumeric,
        Parameter.ApplicationCryptogram,
        Parameter.ApplicationIdentifier,
        Parameter.TerminalApplicationIdentifier,
        Parameter.ApplicationInterchangeProfile,
        Parameter.ApplicationLabel,
        Parameter.ApplicationPreferredName,
        Parameter.PANSequenceNumber,
        Parameter.ApplicationTransactionCounter,
        Parameter.ApplicationUsageControl,
        Parameter.ApplicationVersionNumber,
        Parameter.TerminalApplicationVersionNumber,
        Parameter.AuthorizationResponseCode,
        Parameter.CardholderVerificationMethodList,
        Parameter.CardholderVerificationMethodResult,
        Parameter.CryptogramInformationData,
        Parameter.DedicatedFileName,
        Parameter.InterfaceDeviceSerialNumber,
        Parameter.IssuerActionCodeDefault,
        Parameter.IssuerActionCodeDenial,
        Parameter.IssuerActionCodeOnline,
        Parameter.IssuerApplicationData,
        Parameter.IssuerCodeTableIndex,
        Parameter.IssuerCountryCode,
        Parameter.POSEntryMode,
        Parameter.TerminalCapabilities,
        Parameter.TerminalCountryCode,
        Parameter.TerminalFloorLimit,
        Parameter.TerminalType,
        Parameter.TerminalVerificationResults,
        Parameter.Track2EquivalentData,
        Parameter.TransactionCurrencyCode,
        Parameter.TransactionDate,
        Parameter.TransactionSequenceCounter,
        Parameter.TransactionStatusInformation,
        Parameter.TransactionTime,
        Parameter.TransactionType,
        Parameter.UnpredictableNumber,
        Parameter.TerminalDecisionafterGenerateAC,
        Parameter.CVMOUTresult,
        Parameter.IssuerScriptResults,
        Parameter.ApplicationExpirationDate,
        Parameter.ApplicationEffectiveDate,
        Parameter.OnGuardKSN)

    /**
     * This initializer reads onlineDataObjectListContact, so that property must stay declared
     * above it. If it were moved below, it would still be null during construction and addAll
     * would throw.
     */
    val onlineDataObjectListCless: MutableList<Parameter> = mutableListOf(
        Parameter.ContactlessInformationOut,
        Parameter.Track2DataMasterCard,
        Parameter.FormFactorIndicator,
        Parameter.VisaContactlessOfflineAvailableSpendingAmount,
        Parameter.CustomerExclusiveData,
        Parameter.CardTransactionQualifiers).apply { addAll(onlineDataObjectListContact) }

    /**
     * Built the same way: four contactless-only parameters, then the whole contact response list,
     * which therefore must also be declared earlier.
     */
    val responseDataObjectListCless: MutableList<Parameter> = mutableListOf(
        Parameter.ContactlessInformationOut,
        Parameter.Track2DataMasterCard,
        Parameter.VisaContactlessOfflineAvailableSpendingAmount,
        Parameter.CardTransactionQualifiers).apply { addAll(responseDataObjectListContact) }

    // Tag pairs used to build the contactless TLV data of every AID.
    private val contactlessTLVTags: List<Pair> = listOf(
        Pair(40768,40768),
        Pair(10453291,57095),
        Pair(10453287,57096),
        Pair(10453286,57097),
        Pair(10453288,57091),
        Pair(10453289,57092),
        Pair(10453290,57093),
        Pair(2677114633,57091),
        Pair(2677114634,57092),
        Pair(2677114635,57093),
        Pair(40733,40733),
        Pair(40813,40813),
        Pair(40814,40814),
        Pair(40757,40757),
        Pair(2677114149,14648321),
        Pair(2677114150,14648322),
        Pair(2677114151,14648323),
        Pair(2677114152,14648324),
        Pair(2677114141,14648325),
        Pair(2677114213,14648326),
        Pair(2677114209,14648327),
        Pair(2677114114,57172)
    )

    val clessTransactionOptions = ContactlessTransactionOptions()


    /**
     * Clears the previous AID and key sets, then configures contact before contactless, since
     * contactless AID records merge values from emvContactData. A PoiLibFailureException from a
     * rejected custom contact file ends the call before the contactless step runs.
     */
    @Throws(PoiLibFailureException::class, IOException::class)
    fun initializeConfiguration(
        applicationContext: Context,
        context: RuaContext
    ) {
        clearConfiguration()
        configureContact(applicationContext, context)
        configureCless(applicationContext, context)
    }

    /**
     * Does nothing unless the context reports the contact interface as configured.
     */
    private fun configureContact(applicationContext: Context, ruaContext: RuaContext) {
        if (ruaContext.isContactConfigured()) {
            val emvContactCustomized = File(getConfigDir(applicationContext), "emvcontact.xml")
            var customConfigUsed = true
            // canRead is false when the file is missing, so both the first run and a run after a
            // bad file was deleted re-seed from the raw resource.
            if (!emvContactCustomized.canRead()) {
                // We don't have a persisted config yet, copy the embedded config to a cache file that can be customized
                openConfigStream(applicationContext, R.raw.emvcontact).use { from ->
                    FileOutputStream(emvContactCustomized).use { to -> from.copyTo(to) }
                }
                customConfigUsed = false
            }

            // Failures arrive as PoiLibFailureException from deserialzeConfig. A failed custom
            // file is deleted, so the next initializeConfiguration re-copies the bundled file, and
            // the error goes to the caller.
            try {
                // try to parse what we have
                emvContactData = deserializeContactConfig(FileInputStream(emvContactCustomized))
            } catch (e: Exception) {
                // a parse failure of the freshly copied embedded config is ignored
                if (customConfigUsed) {
                    ruaContext.logger.e(
                        "Error parsing custom contact config, defaulting back to embedded config."
                    )
                    emvContactCustomized.delete()
                    throw e
                }
            }
            // Key and AID extraction errors are logged but not rethrown, so a malformed entry can
            // leave the sets partly filled while the contactless step still runs.
            try {
                addContactPublicKeys()
                addContactApplicationIds()
            } catch (e: java.lang.Exception) {
                ruaContext.logger.e("Error: ${e.message}", e)
            }
        }
    }

    private fun configureCless(applicationContext: Context, ruaContext: RuaContext) {
        // Same seed, parse and recovery sequence as configureContact, applied to the contactless
        // file and resource.
        if (ruaContext.isContactlessConfigured()) {
            val emvClessCustomized = File(getConfigDir(applicationContext), "emvcless.xml")
            var customConfigUsed = true
            if (!emvClessCustomized.canRead()) {
                // We don't have a persisted config yet, copy the embedded config to a cache file that can be customized
                openConfigStream(applicationContext, R.raw.emvcless).use { from ->
                    FileOutputStream(emvClessCustomized).use { to -> from.copyTo(to) }
                }
                customConfigUsed = false
            }

            try {
                // try to parse what we have
                emvClessData = deserializeClessConfig(FileInputStream(emvClessCustomized))
            } catch (e: Exception) {
                // a parse failure of the freshly copied embedded config is ignored
                if (customConfigUsed) {
                    ruaContext.logger.e(
                        "Error parsing custom cless config, defaulting back to embedded config."
                    )
                    emvClessCustomized.delete()
                    throw e
                }
            }

            // AID extraction here also reads emvContactData, so it sees whatever the contact step
            // left in place.
            try {
                addClessPublicKeys()
                addClessApplicationIds(ruaContext.logger)
            } catch (e: java.lang.Exception) {
                ruaContext.logger.e("Error: ${e.message}", e)
            }
        }
    }

    /**
     * Only the three derived sets are emptied; the parsed data objects stay as they are.
     */
    private fun clearConfiguration() {
        applicationIdsContact.clear();
        applicationIdsCless.clear();
        publicKeys.clear();
    }

    /**
     * Returns the Rua directory under the app's private files directory, creating it when absent;
     * both configure steps keep their editable XML copies here.
     */
    fun getConfigDir(applicationContext: Context): File {
        val configDir= File(applicationContext.filesDir, "Rua")
        if (!configDir.exists()) {
            configDir.mkdir()
        }
        return configDir
    }

    private fun deserializeClessConfig(stream: InputStream): EmvClessData {
        return deserialzeConfig(
            EmvClessData::class.java,
            stream,
            "Cannot deserialize emv contact-less configuration"
        )
    }

    private fun deserializeContactConfig(stream: InputStream): EmvContactData {
        return deserialzeConfig(
            EmvContactData::class.java,
            stream,
            "Cannot deserialize emv contact configuration"
        )
    }

    /**
     * The caller owns the returned stream and closes it through use.
     */
    private fun openConfigStream(context: Context, resource: Int): InputStream {
        val stream: InputStream = context.resources.openRawResource(resource)
        return stream
    }

    /**
     * Wraps any serializer exception, including I/O errors from the stream, in
     * PoiLibFailureException with the given message and the original as cause, so callers handle a
     * single type.
     */
    @Throws(PoiLibFailureException::class)
    private fun <T> deserialzeConfig(c: Class<T>, stream: InputStream, errorMessage: String): T {
        try {
            return serializer.deserialize(c, stream)
        } catch (e: Exception) {
            throw PoiLibFailureException(errorMessage, e)
        }
    }

    private fun addClessPublicKeys() {
        // Copied into a local because the property is a mutable var, which Kotlin cannot
        // smart-cast after the null check.
        var emvClessData = this.emvClessData
        if (emvClessData != null) {
            // One PublicKey per key entry: the RID derived from the value under 40710L, the value
            // under 40738L or an empty string, then the three values read under the fixed
            // contactless key numbers.
            for (pkConfig in emvClessData.terminalCpaKeyConfigs) {
                val pkHashMap = pkConfig.map
                var aid = pkHashMap[40710L]
                this.publicKeys.add(
                    PublicKey(
                        EmvConfigHelper.getRegisteredAppProviderIdFromAid(aid),
                        pkHashMap[40738L] ?: "",
                        pkHashMap[2677114628L],
                        pkHashMap[2677114627L],
                        pkHashMap[2677114626L])
                )
            }
        }
    }

    private fun addContactPublicKeys() {
        var emvContactData = this.emvContactData
        if (emvContactData != null) {
            // Same shape as the contactless loop, but the last three values are read under
            // EmvConfigHelper's contact key constants; both loops add to the same publicKeys set.
            for (pkConfig in emvContactData.terminalCpaKeyConfigs) {
                val pkHashMap = pkConfig.map
                var aid = pkHashMap[40710L]
                this.publicKeys.add(
                    PublicKey(
                        EmvConfigHelper.getRegisteredAppProviderIdFromAid(aid),
                        pkHashMap[40738L] ?: "",
                        pkHashMap[EmvConfigHelper.ContactPublicKeyTagId],
                        pkHashMap[EmvConfigHelper.ContactPublicKeyExponentTagId],
                        pkHashMap[EmvConfigHelper.ContactPublicKeyChecksumTagId])
                )
            }
        }
    }

    // Implement fetch CLess application Ids
    private fun addClessApplicationIds(logger: Logger) {
        // Returns without adding anything when no contactless data was parsed; contact data, by
        // contrast, is optional here.
        var emvClessData = this.emvClessData ?: return
        for (aidConfig : TerminalBaseConfig in emvClessData.terminalAidConfigs) {
            // Spaces are removed before the RID is derived, so the prefix tests below see a
            // compact string.
            val aid: String = aidConfig[40710L].replace(" ","")
            // The contact entry is found by comparing its stored value under 40710L with this
            // space-free AID, so the contact value must be written the same way to match. No match
            // leaves acmerad null, and the merge skips it.
            val acmerad = emvContactData?.terminalAidConfigs?.firstOrNull { it[40710L] == aid }?.map
            // merge the contact general config, the contact aid config, the contactless general config and the aid config.
            val combinedMaps = mutableMapOf<Long, String>()
            // putAll overwrites existing keys, so the four sources apply in rising priority:
            // contact general, contact AID, contactless general, contactless AID. Example: contact
            // general 40755L = "11 22 33" and contactless AID 40755L = "44 55 66" give termCaps
            // "445566".
            emvContactData?.let {
                it.terminalGeneralConfig?.let {
                    combinedMaps.putAll(it.map)
                }
            }
            // Add the contact config.
            acmerad?.let {
                combinedMaps.putAll(it)
            }
            //Add the contactLess-config
            emvClessData.terminalGeneralConfig.let {
                combinedMaps.putAll(it.map)
            }
            //Add the config for the specific aid
            combinedMaps.putAll(aidConfig.map)
            // The space-free value under 40713L fills both application version fields of the
            // record, with "0000" when it is missing or blank.
            var terminalCapabilities = combinedMaps[40713L]?.replace(" ","") ?: ""
            var registeredAppProviderId = EmvConfigHelper.getRegisteredAppProviderIdFromAid(aid).replace(" ", "")
            // When the helper returns no extension, either null or blank, the record uses "2010"
            // instead.
            var pix: String? = EmvConfigHelper.getProprietaryAppIdExtensionFromAid(aid)
            if (pix.isNullOrBlank()) {
                pix = "2010"
            } else {
                pix = EmvConfigHelper.getProprietaryAppIdExtensionFromAid(aid)
            }
            val terminalApplicationVersion = terminalCapabilities?.ifBlank { "0000" } ?: "0000"
            // The three limits come from the merged map through toHexOrDefault: a missing value
            // becomes NO_LIMIT_DEFAULT in eight hex digits, and a non-numeric one throws, which
            // configureCless logs.
            val floorLimit = combinedMaps[2677178639L].toHexOrDefault()
            val cvmRequiredLimit = combinedMaps[2677178638L].toHexOrDefault()
            val txnLimit = combinedMaps[2677178637L].toHexOrDefault()
            // Taken from key 40755L, not 40713L, and defaults to six zeros.
            val termCaps = combinedMaps[40755L]?.replace(" ","") ?: "000000"
            // Reads the class-level RuaContext, not configureCless's parameter. With PREFER_DEBIT
            // a debit AID gets "03" and others "01"; PREFER_CREDIT reverses this; DEFAULT gives
            // "01" to every AID.
            val cDefaultValue = when (context.ruaDevice.config.contactlessPriorityFlag) {
                ContactlessPriorityFlag.PREFER_DEBIT -> if (context.isDebit(aid)) "03" else "01"
                ContactlessPriorityFlag.PREFER_CREDIT -> if (!context.isDebit(aid)) "03" else "01"
                ContactlessPriorityFlag.DEFAULT -> "01"
            }

			// A fresh list per AID keeps the RID-specific extra tags out of the shared
			// contactlessTLVTags list.
			var tagList: MutableList<Pair> = mutableListOf()
			tagList.addAll(contactlessTLVTags)

			// JCB, CUP and Maestro AIDs get additional tags.
			if (registeredAppProviderId.isJcb()) {
				// The else-if chain lets at most one RID family add its extra tag pairs.
				tagList.add(Pair(14648352, 14648352))
				tagList.add(Pair(14648353, 14648353))
				tagList.add(Pair(14648354, 14648354))
				tagList.add(Pair(14648355, 14648355))
				tagList.add(Pair(40705, 40705))
				tagList.add(Pair(40782, 40782))
			} else if (registeredAppProviderId.isCUP()) {
			    tagList.add(Pair(40806, 40806))
			} else if (registeredAppProviderId.isMaestro()) {
                tagList.add(Pair(2677114146,14647579))
            }

			val emvConfig : String
			// The TLV is built from the merged map for the chosen tag pairs, and the DRL TLV,
			// possibly empty, is appended after it to form the record's TLV data.
			var completedTlv = emvClessData.getTagLengthValueString(
				combinedMaps,
				tagList
			)
			emvConfig = completedTlv + generateDRLTLV(aidConfig)

            applicationIdsCless.add(
                ApplicationIdentifier(
                    // AID
                    registeredAppProviderId,
                    // AID Extension
                    pix,
                    // Terminal Application Version
                    terminalApplicationVersion,
                    // Acquirer specific application version
                    terminalApplicationVersion,
                    // Terminal Status?
                    "00",
                    // Terminal Default Type
                    cDefaultValue,
                    // Floor Limit
                    floorLimit,
                    // CVM Required Limit
                    cvmRequiredLimit,
                    // Txn Limit
                    txnLimit,
                    // Terminal Capabilities
                    termCaps,
                    // tlv
                    emvConfig
                )
            )

            // Logs every field of the record, including the full TLV data, at debug level.
            logger.d("applicationIdsCless " +
                    "AID: $aid\n" +
                    "pix: $pix\n" +
                    "terminalApplicationVersion: $terminalApplicationVersion\n" +
                    "floorLimit: $floorLimit\n" +
                    "cvmRequiredLimit: $cvmRequiredLimit\n" +
                    "txnLimit: $txnLimit\n" +
                    "termCaps: $termCaps\n" +
                    "tlvData: $emvConfig")
       }
    }

    // Implement fetch Contact CPs application Ids
    private fun addContactApplicationIds() {
        // Returns early when no contact data was parsed; each contact AID yields a six-argument
        // record without limits or TLV data.
        var emvContactData = this.emvContactData ?: return
        for (aidConfig : TerminalBaseConfig in emvContactData.terminalAidConfigs) {
            val aidHashMap = aidConfig.map
            // Here the AID is used as stored, spaces included, when the RID and extension are
            // derived.
            val aid= aidHashMap[40710L]
            // Terminal Capabilities or App Version?
            var terminalApplicationVersion = aidHashMap[40713L] ?: ""
            // Missing and blank values both end up as "0000", the same default the contactless
            // path uses.
            terminalApplicationVersion = terminalApplicationVersion.ifBlank {  "0000" }
            this.applicationIdsContact.add(
                ApplicationIdentifier(
                    // AID
                    EmvConfigHelper.getRegisteredAppProviderIdFromAid(aid),
                    // AID Extension
                    EmvConfigHelper.getProprietaryAppIdExtensionFromAid(aid),
                    // Terminal Application Version
                    terminalApplicationVersion,
                    // Acquirer specific application version
                    terminalApplicationVersion,
                    // Terminal Status?
                    "00",
                    // Terminal Default Type
                    aidHashMap[10454045L])
            )
        }
    }

    /**
     * Both capability checks return true only for the MOBY8500 device type and false for every
     * other reader.
     */
    fun canSupportPin(): Boolean {
        return this.context.ruaDevice.device.deviceType == DeviceType.MOBY8500
    }

    fun canSupportDisplay(): Boolean {
        return this.context.ruaDevice.device.deviceType == DeviceType.MOBY8500
    }
}
