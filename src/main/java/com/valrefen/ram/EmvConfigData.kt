/*
 * Builds a ConfigData of terminal-wide settings plus per-AID contact parameters from three kinds
 * of input: the two deserialized XML objects, INI text, or a serialized ConfigData string. All XML
 * work goes through one shared serializer, and deserialize failures are rethrown as
 * PoiLibFailureException with a call-specific message. parseEmvContactConfig and
 * parseEmvClessConfig yield the two objects that the two-argument parseEmvXmlConfig takes. The INI
 * path reads terminal values from the defaults section and makes one ContactAidData per contact
 * AID section.
 */
package com.valrefen.ram

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.EmvConfigSerializer
import com.valrefen.poilib.chip.EmvUkClessData
import com.valrefen.poilib.chip.EmvUkContactData

object EmvConfigData {
    /**
     * One serializer instance is shared by every deserialize and serialize call in this object.
     */
    private val serializer = EmvConfigSerializer.getInstance()
    private const val INI_CONTACT_AID = "AID:"
    private const val INI_AID_DEFAULTS = "AID:Defaults"
    private const val INI_CONTACTLESS_AID = "CLESSAID:"


    /**
     * Any exception from the serializer, whatever its type, is wrapped with the given message and
     * kept as the cause, so callers only need to handle PoiLibFailureException.
     */
    private fun <T> deserializeXMLConfig(clazz: Class<T>, configString: String, errorMessage: String): T {
        return try {
            serializer.deserialize(clazz, configString)
        } catch (e: Exception) {
            throw PoiLibFailureException(errorMessage, e)
        }
    }

    /**
     * Most terminal-wide values come from the contact config, but terminal identification and
     * transaction limit come from the contactless config.
     */
    fun parseEmvXmlConfig(contactConfig: EmvUkContactData, clessConfig: EmvUkClessData): ConfigData {
        // Each element of the contact config's AID list becomes one ContactAidData, looked up by
        // Long key.
        val terminalAidConfigs = contactConfig.terminalAidConfigs.map { tlv ->
            ContactAidData(
                aid = tlv[40710L],
                terminalFloorLimit = tlv[40731L],
                tacIAC_Default = tlv[10453288L],
                tacIAC_Denial = tlv[10453289L],
                tacIAC_Online = tlv[10453290L],
                threshold = tlv[10453284L],
                tdolDefault = tlv[10453285L]
            )
        }
        val terminalCountryCode = contactConfig.terminalGeneralConfig[40730L]
        val terminalCapabilities = contactConfig.terminalGeneralConfig[40755L]
        val terminalType = contactConfig.terminalGeneralConfig[40757L]
        val posEntryMode = contactConfig.terminalGeneralConfig[40761L]
        val clessCapabilities = contactConfig.terminalGeneralConfig[40768L]
        val terminalIdentification = clessConfig.terminalGeneralConfig[40732L]
        val terminalTransactionLimit = clessConfig.terminalGeneralConfig[57189L]
        val terminalCurrencyCode = contactConfig.terminalGeneralConfig[24362L]
        return ConfigData(
            terminalCountryCode,
            terminalCapabilities,
            terminalType,
            posEntryMode,
            clessCapabilities,
            terminalIdentification,
            terminalTransactionLimit,
            terminalAidConfigs,
            terminalCurrencyCode
        )
    }

    /**
     * readerLines is the whole INI text, not one line.
     */
    fun parseEmvIniConfig(readerLines: String): ConfigData {

        //parsing file to dictionary object for easier value extraction

        val dictionary = RamConfig.parseIniSettings(readerLines)

        // defaults are keyed by Int tags; keys that can't be decoded fall back to 0

        val defaults = HashMap<Int, String>()
        // Only Setting lines count; other line kinds are skipped, and a repeated key keeps its
        // last value.
        dictionary[INI_AID_DEFAULTS]?.forEach { line ->

            if (line is RamConfig.RamConfigLine.Setting) {
                // Integer.decode accepts decimal, 0x/# hex and leading-zero octal, so "0x10" gives
                // 16. A key like "abc" maps to 0, so all undecodable keys share slot 0 and the
                // last one wins.
                val key = try {
                    Integer.decode(line.key)
                } catch (e: Exception) {
                    0
                }
                defaults[key] = line.value
            }
        }

        //the defaults section is not an AID record, so it is dropped before collecting AIDs
        dictionary.remove(INI_AID_DEFAULTS)

        val aids = ArrayList<ContactAidData>()
        // The defaults section also starts with "AID:", so it must be removed first or it would
        // yield an extra AID record; sections with other prefixes add nothing here.
        dictionary.forEach { entry ->

            if (entry.key.startsWith(INI_CONTACT_AID))
                // Long.decode is not guarded here, so one undecodable key in an AID section throws
                // out of the whole method. Any tag missing from a section becomes an empty string.
                entry.value.filterIsInstance<RamConfig.RamConfigLine.Setting>()
                    .associate { line ->
                        java.lang.Long.decode(line.key) to line.value
                    }.let { map ->
                        aids.add(
                            ContactAidData(
                                aid = map[40710L] ?: "",
                                terminalFloorLimit = map[40731L]
                                    ?: "",
                                tacIAC_Default = map[10453288L] ?: "",
                                tacIAC_Denial = map[10453289L] ?: "",
                                tacIAC_Online = map[10453290L] ?: "",
                                tdolDefault = map[10453285L] ?: "",
                                threshold = map[10453284L] ?: ""
                            )
                        )
                    }
        }
        // Defaults are looked up with Int keys to match the decoded keys above; absent values
        // become empty strings.
        return ConfigData(
            terminalCountryCode = defaults[40730] ?: "",
            terminalCapabilities = defaults[40755] ?: "",
            terminalType = defaults[40757] ?: "",
            posEntryMode = defaults[40761] ?: "",
            clessCapabilities = defaults[40768] ?: "",
            terminalIdentification = defaults[40732] ?: "",
            terminalTransactionLimit = defaults[57189] ?: "",
            terminalAidConfigs = aids,
            terminalCurrencyCode = defaults[24362] ?: ""
        )
    }

    @Throws(PoiLibFailureException::class)
    fun parseEmvXmlConfig(contactConfig: String): ConfigData {
        // This overload reads a serialized ConfigData directly, with no AID mapping step.
        return deserializeXMLConfig(ConfigData::class.java, contactConfig, "Can't parse EMV Config data!")
    }

    fun configDataString(configData: ConfigData): String {
        // Produces the serializer's string form of ConfigData, the form the single-string
        // parseEmvXmlConfig reads with the same serializer.
        return serializer.serialize(configData)
    }

    @Throws(PoiLibFailureException::class)
    fun parseEmvContactConfig(contactConfigString: String): EmvUkContactData {
        return deserializeXMLConfig(
            EmvUkContactData::class.java, contactConfigString,
            "Cannot deserialize emv contact configuration file."
        )
    }

    @Throws(PoiLibFailureException::class)
    fun parseEmvClessConfig(clessConfigString: String): EmvUkClessData {
        return deserializeXMLConfig(
            EmvUkClessData::class.java, clessConfigString,
            "Cannot deserialize emv contact-less configuration file."
        )
    }
}
