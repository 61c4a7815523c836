/*
 * Builds the parameter maps, keyed by reader `Parameter`, that carry each reader command: starting
 * a card read as EMV or swipe, submitting per-application risk data, completing after the host
 * replies, and stopping. The start builders merge the contact and contactless general terminal
 * configs into one tag-to-string map and fall back to fixed literals for any tag that is absent.
 * The transaction-data builder instead requires every tag it reads from the application config and
 * throws `PoiLibFailureException` on the first one missing. Each public builder returns a fresh
 * `EnumMap`; the only state shared between calls is the two date/time formatters.
 */
package com.valrefen.rua.card

import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.TerminalBaseConfig
import com.valrefen.poilib.util.Hex
import com.valrefen.rua.BIG_DECIMAL_ONE_HUNDRED
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaTransactionType
import com.valrefen.rua.data.DeviceConfiguration
import com.valrefen.rua.data.toHexOrDefault
import com.valnetia.roamreaderunifiedapi.constants.Command
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumMap
import java.util.Locale

/**
 * Helper class to create RUA parameter maps
 */
internal class RuaParameterHelper {
    /**
     * The formatters live in the companion, so every builder call uses the same two instances.
     */
    companion object {
        /**
         * Produces zero-padded 24-hour fields, so 2:05:09 pm becomes "140509".
         */
        private val timeFormat = SimpleDateFormat("HHmmss", Locale.US)
        private val dateFormat = SimpleDateFormat("yyMMdd", Locale.US)

        /**
         * Picks the start request in a fixed priority: a null `options` or `isForceSwipe` gives a
         * swipe request, then any contact or contactless config gives an EMV request, then a swipe
         * config gives a swipe request. With none of these, it throws before returning a map.
         */
        internal fun createCardReadInputMap(context: RuaContext, options: PaymentOptions?): EnumMap<Parameter, Any> {
            val parameters = EnumMap<Parameter, Any>(Parameter::class.java)
            if (options == null || options.isForceSwipe) {
                createSwipeRequest(parameters, context.deviceConfig)
            } else if (context.isContactConfigured() || context.isContactlessConfigured()) {
                createEmvStartTransactionRequest(parameters, context, options)
            } else if (context.isSwipeConfigured()) {
                createSwipeRequest(parameters, context.deviceConfig)
            } else {
                throw PoiLibFailureException("Invalid Configuration")
            }
            return parameters
        }

        /**
         * Builds the stop command; the remove-card message key is only added when a message is
         * given, so a null leaves the map holding just the command.
         */
        internal fun createTransactionStopInputMap(alternateMessage: String? = null): EnumMap<Parameter, Any> {
            val parameters = EnumMap<Parameter, Any>(Parameter::class.java)
            parameters[Parameter.Command] = Command.EMVTransactionStop
            if (alternateMessage != null) {
                parameters[Parameter.AlternateMessageForRemoveCardPrompt] = alternateMessage
            }
            return parameters
        }

        internal fun createCompleteTransactionInputMap(hostResponseData: HostResponseData): EnumMap<Parameter, Any> {
            val parameters = EnumMap<Parameter, Any>(Parameter::class.java)
            parameters[Parameter.Command] = Command.EMVCompleteTransaction
            // The approval code is sent as the hex of its string bytes, so "AB1" becomes "414231".
            hostResponseData.approvalCode?.also {
                parameters[Parameter.AuthorizationCode] = Hex.encode(it.toByteArray())
            }
            val offlineApprovalRule = hostResponseData.offlineApprovalRule ?: OfflineApprovalRule.NONE
            // This test runs before `isApproved`, so an offline approval whose rule needs chip
            // approval always takes this branch and its codes. A null rule is treated as `NONE`,
            // which skips this branch only if `NONE.requiresChipApproval()` is false.
            if (hostResponseData.status == AuthorizationStatus.OFFLINE_APPROVAL && offlineApprovalRule.requiresChipApproval()) {
                // Chip approval required
                parameters[Parameter.AuthorizationResponseCode] = "3035"
                parameters[Parameter.ResultofOnlineProcess] = "01"
            } else if (hostResponseData.status.isApproved) {
                parameters[Parameter.AuthorizationResponseCode] = "3030"
                parameters[Parameter.ResultofOnlineProcess] = "01"
            } else if (hostResponseData.status.isFromCommFail || hostResponseData.status == AuthorizationStatus.ONLINE_DECLINE_TRY_CONTACT) {
                parameters[Parameter.AuthorizationResponseCode] = "5A34"
                parameters[Parameter.ResultofOnlineProcess] = "02"
            } else {
                parameters[Parameter.AuthorizationResponseCode] = "3035"
                parameters[Parameter.ResultofOnlineProcess] = "01"
            }
            // Runs after the status branches, so a chip data tag 0x8A replaces the authorization
            // response code chosen above.
            handleChipData(parameters, hostResponseData)
            return parameters
        }

        /**
         * Copies up to five issuer tags from the host's chip data as hex and ignores any other tag
         * id. If the same id appears twice, the later value wins; a null list adds nothing.
         */
        private fun handleChipData(parameters: EnumMap<Parameter, Any>, data: HostResponseData) {
            // If chip data is present, add in contents
            data.chipData?.forEach { tag ->
                when (tag.id) {
                    0x42 -> parameters[Parameter.IssuerIdentificationNumber] = Hex.encode(tag.value)
                    0x8A -> parameters[Parameter.AuthorizationResponseCode] = Hex.encode(tag.value)
                    0x91 -> parameters[Parameter.IssuerAuthenticationData] = Hex.encode(tag.value)
                    0x71 -> parameters[Parameter.IssuerScript1] = Hex.encode(tag.value)
                    0x72 -> parameters[Parameter.IssuerScript2] = Hex.encode(tag.value)
                }
            }
        }

        /**
         * Fills an EMV start request from the merged general config. Missing tags fall back to
         * fixed defaults, and the P2Field, QPS keys, refund control and PIN keys depend on the
         * context and options. It can throw after partly filling `parameters`; the map is then
         * never returned by `createCardReadInputMap`.
         */
        private fun createEmvStartTransactionRequest(parameters: EnumMap<Parameter, Any>, context: RuaContext, options: PaymentOptions) {
            // Determine which configurations we have to work with
            val hasContactConfiguration = context.isContactConfigured()
            // `forceContact` turns off the contactless side here, which removes its general config
            // from the merge and changes the P2Field choice below.
            val hasClessConfiguration = context.isContactlessConfigured() && !context.forceContact

            // Determine if we have a full configuration, or if we need to use a default configuration
            val terminalConfig = mutableMapOf<Long, String>()
            if (hasContactConfiguration) {
                context.deviceConfig.emvContactData?.terminalGeneralConfig?.map?.also {
                    terminalConfig.putAll(it)
                }
            }
            // Contactless values are added after contact ones, so when both configs hold the same
            // tag the contactless value is used.
            if (hasClessConfiguration) {
                context.deviceConfig.emvClessData?.terminalGeneralConfig?.map?.also {
                    terminalConfig.putAll(it)
                }
            }

            // Add mandatory parameters
            parameters[Parameter.Command] = Command.EMVStartTransaction
            parameters[Parameter.TransactionCurrencyCode] = terminalConfig[0x5F2AL] ?: "0840"
            // Total amount is scaled by 100 and converted with `toInt()`, which drops any
            // remaining fraction. For example, 12.34 gives 1234, sent as binary "000004D2" and
            // numeric "000000001234".
            val amount = options.totalAmount.multiply(BIG_DECIMAL_ONE_HUNDRED).toInt()
            parameters[Parameter.AmountAuthorizedBinary] = String.format("%08X", amount)
            parameters[Parameter.AmountAuthorizedNumeric] = String.format("%012d", amount)
            parameters[Parameter.AmountOtherNumeric] = "000000000000"
            parameters[Parameter.AmountOtherBinary] = "00000000"
            parameters[Parameter.TransactionCurrencyExponent] = terminalConfig[0x5F36L] ?: "02"

            // Add optional parameters
            val now = Date()
            parameters[Parameter.TransactionDate] = dateFormat.format(now)
            parameters[Parameter.TerminalCountryCode] = terminalConfig[0x9F1AL] ?: "0840"
            parameters[Parameter.TerminalIdentification] = terminalConfig[0x9F1CL] ?: "0000000000000000"
            parameters[Parameter.TransactionTime] = timeFormat.format(now)
            parameters[Parameter.TerminalCapabilities] = terminalConfig[0x9F33L] ?: "E028C8"
            parameters[Parameter.AdditionalTerminalCapabilities] = terminalConfig[0x9F40L] ?: "6000008001"
            parameters[Parameter.ExtraProgressMessageFlag] = "01"
            parameters[Parameter.TerminalType] = terminalConfig[0x9F35L] ?: "22"
            parameters[Parameter.POSEntryMode] = terminalConfig[0x9F39L] ?: "81"
            // Authorization response code list
            parameters[Parameter.AuthorizationResponseCodeList] = "59315A3159325A3259335A333030303530313034"
            // Default DDOL
            parameters[Parameter.DefaultValueForDDOL] = "9F3704"
            // MCC
            parameters[Parameter.MerchantCategoryCode] = "0000"
            // Get contactless transaction limit from configuration
            parameters[Parameter.OverallContactlessTransactionLimit] = terminalConfig[0xDF65L].toHexOrDefault()
            // Add contactless QPS data, if present
            val defaultAid = context.deviceConfig.emvClessData?.terminalAidConfigs?.firstOrNull {
                // Matches the AID by exact equality, unlike the prefix match in
                // `getContactApplicationIdConfig`. The lookup reads `emvClessData` directly, so it
                // does not depend on `hasClessConfiguration`.
                it[0x9F06L] == "A0000003330101"
            }
            if (defaultAid != null) {
                parameters[Parameter.QpsFlag] = "00"
                parameters[Parameter.QpsLimit] = defaultAid.map[0x9F92810EL].toHexOrDefault()

                parameters[Parameter.CTQFlag] = "01"
                parameters[Parameter.ForceOnlinePIN] = "03"
            }

            // Add P2Field
            when {
                // Branch order matters: the both-missing case must be tested first, since the
                // single-missing tests would also match it. When both sides are present, no
                // P2Field key is set at all.
                !hasClessConfiguration && !hasContactConfiguration -> parameters[Parameter.P2Field] = "03"
                !hasContactConfiguration -> parameters[Parameter.P2Field] = "01"
                !hasClessConfiguration -> parameters[Parameter.P2Field] = "02"
            }

            // Add transaction type
            val transactionType: RuaTransactionType? = when (options.transactionType) {
                // Undefined and account-verify transactions are sent to the reader as sales. Only
                // a refund adds `GenerateACControl`, and any other type yields null.
                PaymentTransactionType.UNDEFINED,
                PaymentTransactionType.SALE,
                PaymentTransactionType.ACCOUNT_VERIFY -> RuaTransactionType.SALE
                PaymentTransactionType.REFUND -> {
                    parameters[Parameter.GenerateACControl] = "02"
                    RuaTransactionType.REFUND
                }
                else -> null
            }

            // A null type throws here, after most keys have already been written to `parameters`.
            parameters[Parameter.TransactionType] = transactionType?.type
                ?: throw PoiLibFailureException("Invalid transaction type: '${options.transactionType.name}'")

            // For any devices supporting PIN.
            if (context.canSupportPin()) {
                // These three keys are only added when the context reports PIN support; otherwise
                // the reader gets no PIN settings in the start request.
                parameters[Parameter.PinByPassCFG] = "00"
                parameters[Parameter.OnlinePINBlockFormat] = "00"
                parameters[Parameter.OnlinePINKeyLocator] = "00010001"  // TODO make constants for keyLocator
            }
        }

        /**
         * Merges both general configs unconditionally, contactless last so it wins on shared tags.
         * It always sends a sale with P2Field "03" and no amount keys, whatever the configuration
         * flags or options are.
         */
        private fun createSwipeRequest(parameters: EnumMap<Parameter, Any>, configuration: DeviceConfiguration) {
            val terminalConfig = mutableMapOf<Long, String>()
            configuration.emvContactData?.terminalGeneralConfig?.map?.also {
                terminalConfig.putAll(it)
            }
            configuration.emvClessData?.terminalGeneralConfig?.map?.also {
                terminalConfig.putAll(it)
            }
            parameters[Parameter.Command] = Command.EMVStartTransaction
            parameters[Parameter.P2Field] = "03"
            parameters[Parameter.TransactionCurrencyCode] = terminalConfig[0x5F2AL] ?: "0840"
            parameters[Parameter.TransactionType] = RuaTransactionType.SALE.type
            val now = Date()
            parameters[Parameter.TransactionDate] = dateFormat.format(now)
            parameters[Parameter.TerminalCountryCode] = terminalConfig[0x9F1AL] ?: "0840"
            parameters[Parameter.TerminalIdentification] = terminalConfig[0x9F1CL] ?: "0000000000000000"
            parameters[Parameter.TransactionTime] = timeFormat.format(now)
            parameters[Parameter.TerminalCapabilities] = terminalConfig[0x9F33L] ?: "E028C8"
            parameters[Parameter.AdditionalTerminalCapabilities] = terminalConfig[0x9F40L] ?: "6000008001"
            parameters[Parameter.ExtraProgressMessageFlag] = "01"
            parameters[Parameter.TerminalType] = terminalConfig[0x9F35L] ?: "22"
            parameters[Parameter.POSEntryMode] = terminalConfig[0x9F39L] ?: "81"
            // Authorization response code list
            parameters[Parameter.AuthorizationResponseCodeList] = "59315A3159325A3259335A333030303530313034"
            // Default DDOL
            parameters[Parameter.DefaultValueForDDOL] = "9F3704"
            // MCC
            parameters[Parameter.MerchantCategoryCode] = "0000"
        }

        /**
         * Wraps `submitEmvTransactionDataInputMap` in a fresh map; any missing AID or tag throws
         * instead of returning a partial map.
         */
        internal fun createSubmitEmvTransactionDataInputMap(context: RuaContext, cardData: RuaCardData): EnumMap<Parameter, Any> {
            val parameters = EnumMap<Parameter, Any>(Parameter::class.java)
            submitEmvTransactionDataInputMap(parameters, context, cardData)
            return parameters
        }

        /**
         * Adds the AID-specific risk management values needed to submit EMV transaction data
         */
        private fun submitEmvTransactionDataInputMap(parameters: EnumMap<Parameter, Any>, context: RuaContext, cardInformation: RuaCardData) {
            // Resolved first, so an unknown application id throws before any key is written.
            val aidConfigMap: TerminalBaseConfig = getContactApplicationIdConfig(context, cardInformation)
            parameters[Parameter.Command] = Command.EMVTransactionData
            // Each call requires its tag, and the first absent one throws, leaving the remaining
            // keys unset.
            parameters.putParameter(Parameter.TerminalFloorLimit, aidConfigMap, 0x9F1BL)
            parameters.putParameter(Parameter.ThresholdValue, aidConfigMap, 0x9F812BL)
            parameters.putParameter(Parameter.TargetPercentage, aidConfigMap, 0x9F8127L)
            parameters.putParameter(Parameter.Maximumtargetpercentage, aidConfigMap, 0x9F8126L)
            parameters.putParameter(Parameter.TerminalActionCodeDefault, aidConfigMap, 0x9F8128L)
            parameters.putParameter(Parameter.TerminalActionCodeDenial, aidConfigMap, 0x9F8129L)
            parameters.putParameter(Parameter.TerminalActionCodeOnline, aidConfigMap, 0x9F812AL)
            // Sets the same PIN block format and key locator as the start request, but leaves out
            // the bypass key.
            if (context.canSupportPin()) {
                parameters[Parameter.OnlinePINBlockFormat] = "00"
                parameters[Parameter.OnlinePINKeyLocator] = "00010001"
            }
        }

        /**
         * Locate the file configuration for the given card data's application identifier and return all stored parameters
         */
        private fun getContactApplicationIdConfig(context: RuaContext, cardInformation: RuaCardData): TerminalBaseConfig {
            // Contact configs are searched first, and `find` returns the first config whose AID is
            // a prefix of the card's id. For example, a card id "A0000001234501" matches a
            // configured "A00000012345", so config order decides between overlapping prefixes.
            val contactAidConfig = context.deviceConfig.emvContactData?.terminalAidConfigs?.find {
                // find the configuration for the given Application Id
                cardInformation.applicationId.startsWith(it[0x9F06L])
            }
            // Contactless configs are only searched when no contact config matches, and if neither
            // matches it throws with the card's application id in the message.
            return contactAidConfig ?: context.deviceConfig.emvClessData?.terminalAidConfigs?.find {
                // find the configuration for the given Application Id
                cardInformation.applicationId.startsWith(it[0x9F06L])
            } ?: throw PoiLibFailureException("Value for application Identifier '${cardInformation.applicationId}' not found in configuration.")
        }

        /**
         * Puts the config value for `tagValue` under `key` and returns the key's previous value
         * from `EnumMap.put`. An absent tag throws with the tag in uppercase hex, so 0x9F1BL is
         * reported as "0x9F1B".
         */
        private fun EnumMap<Parameter, Any>.putParameter(key: Parameter, tags: TerminalBaseConfig, tagValue: Long): Any? {
            return this.put(key, tags.get(tagValue)
                ?: throw PoiLibFailureException("Value for key '0x${String.format("%X", tagValue)}' not found in configuration"))
        }
    }
}

/**
 * These three values equal the literals the companion writes for the key locator, bypass and block
 * format keys when the context supports PIN.
 */
const val PIN_KEY_LOCATOR = "00010001"
const val PIN_BYPASS_DISABLED = "00"
const val PIN_BLOCK_FORMAT = "00"
private const val DEFAULT_TERMINAL_TYPE = "22"
private const val DEFAULT_ADDITIONAL_TERMINAL_CAPABILITIES_CLESS = "6000008001"
private const val DEFAULT_MERCHANT_CATEGORY_CODE = "0000"
private const val DEFAULT_TERMINAL_IDENTIFICATION = "0000000000000000"
private const val DEFAULT_AMOUNT_OTHER_BINARY = "00000000"
private const val DEFAULT_AMOUNT_OTHER_NUMERIC = "000000000000"

private const val UNIONPAY_QPS_AID =
    "A0000003330101" // UnionPay QPS AID
private const val UNIONPAY_QPS_FLAG = "00"
private const val UNIONPAY_CTQ_FLAG = "01"
private const val UNIONPAY_FORCE_ONLINE_PIN_FLAG = "03"

/**
 * P2Field values match the companion's `when` branches: "01" when contact is missing, "02" when
 * contactless is missing, and "03" when both are missing and for every swipe request.
 */
private const val DEFAULT_P2_FIELD_DISABLE_CONTACT = "01" // EMV contact Tags, no UnionPay tags
private const val DEFAULT_P2_FIELD_DISABLE_CLESS = "02" // EMV contactless Tags, no UnionPay tags
private const val DEFAULT_P2_FIELD_DISABLE_CONTACT_AND_CLESS =
    "03" // EMV contact and contactless Tags, no UnionPay tags

// Validate Progress Message Update Flag
private const val DEFAULT_EXTRA_PROGRESS_MESSAGE_FLAG = "01"

private const val DEFAULT_POS_ENTRY_MODE = "81"
private const val DEFAULT_TRANSACTION_CURRENCY_CODE = "0840"
private const val DEFAULT_TRANSACTION_CURRENCY_EXPONENT = "02"
private const val DEFAULT_VALUE_FOR_DYNAMIC_DATA_AUTH_DOL = "9F3704"

// EMV Contactless
private const val RESULT_OF_PROCESS_COMPLETED = "01"
private const val RESULT_OF_PROCESS_OFFLINE_DECLINE = "02"

// Host Auth Response
private const val AUTH_RESPONSE_CODE_APPROVE = "3030"
/**
 * "3035" matches the code the completion builder sends both for offline approvals needing chip
 * approval and for unmatched statuses.
 */
private const val AUTH_RESPONSE_CODE_DECLINE = "3035"
private const val AUTH_RESPONSE_CODE_OFFLINE_DECLINE = "5A34"
private const val DEFAULT_AUTHORIZATION_RESPONSE_CODE_LIST =
    "59315A3159325A3259335A333030303530313034"

/**
 * Same value used as the terminal capabilities fallback in both start builders when the merged
 * config has no matching tag.
 */
private const val DEFAULT_TERMINAL_CAPABILITIES = "E028C8"
