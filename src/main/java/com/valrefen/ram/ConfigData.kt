package com.valrefen.ram

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * The terminal's EMV configuration as the RAM flows use it (kept on the reader as EMVCONFIG.XML, through
 * EmvConfigData.configDataString): general terminal values by their EMV tag, and the contact AIDs.
 */
@Root(name = "ConfigData", strict = false)
class ConfigData(
    /** 9F1A */
    @field:Element(required = false) var terminalCountryCode: String? = null,
    /** 9F33 */
    @field:Element(required = false) var terminalCapabilities: String? = null,
    /** 9F35 */
    @field:Element(required = false) var terminalType: String? = null,
    /** 9F39 */
    @field:Element(required = false) var posEntryMode: String? = null,
    /** 9F40 */
    @field:Element(required = false) var clessCapabilities: String? = null,
    /** 9F1C */
    @field:Element(required = false) var terminalIdentification: String? = null,
    /** DF65 */
    @field:Element(required = false) var terminalTransactionLimit: String? = null,
    @field:ElementList(required = false) var terminalAidConfigs: List<ContactAidData> = ArrayList(),
    /** 5F2A */
    @field:Element(required = false) var terminalCurrencyCode: String? = null,
) {
    /**
     * The XML binding uses strict = false and required = false: unknown elements are skipped and a
     * missing one keeps its default.
     */
    val aidConfigs: List<ContactAidData> get() = terminalAidConfigs
    val pointofServicePOSEntryMode: String? get() = posEntryMode
    val additionalTerminalCapabilities: String? get() = clessCapabilities
    val overallContactlessTransactionLimit: String? get() = terminalTransactionLimit
    /**
     * A missing currency code gives "", not null.
     */
    val transactionCurrencyCode: String get() = terminalCurrencyCode ?: ""
}

/**
 * One contact AID's risk management values (floor limit, TACs, threshold, default TDOL).
 */
@Root(name = "ContactAidData", strict = false)
class ContactAidData(
    @field:Element(required = false) var aid: String = "",
    @field:Element(required = false) var terminalFloorLimit: String = "",
    @field:Element(required = false) var tacIAC_Default: String = "",
    @field:Element(required = false) var tacIAC_Denial: String = "",
    @field:Element(required = false) var tacIAC_Online: String = "",
    @field:Element(required = false) var threshold: String = "",
    @field:Element(required = false) var tdolDefault: String = "",
    @field:Element(required = false) var defaultDDOL: String? = null,
) {
    /**
     * The same value under the name the rest of the code uses.
     */
    val applicationId: String get() = aid
    val tacDefault: String get() = tacIAC_Default
    val tacDenial: String get() = tacIAC_Denial
    val tacOnline: String get() = tacIAC_Online
    /**
     * An empty tdolDefault is reported as null, so callers can tell that no default TDOL is set.
     */
    val defaultTDOL: String? get() = tdolDefault.ifEmpty { null }
}
