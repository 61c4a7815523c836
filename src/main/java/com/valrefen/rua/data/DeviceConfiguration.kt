package com.valrefen.rua.data

import com.valrefen.poilib.chip.EmvConfigHelper
import com.valrefen.poilib.chip.EmvConfigSerializer
import com.valrefen.poilib.chip.TerminalBaseConfig
import com.valrefen.rua.NO_LIMIT_DEFAULT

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

    // With no dynamic reader limits the tag is left out entirely, so callers get an empty string
    // rather than a TLV with zero length.
    if (config.dynamicReaderLimits.isEmpty()) {
        return ""
    }

    // Each entry adds its limit followed by the default, denial and online TACs, in that order.
    // Spaces are stripped. A missing limit becomes "FF" and a missing TAC becomes twelve zeros.
    for (drl in config.dynamicReaderLimits) {
        val limit = drl[0x9F918217L]?.replace(" ", "") ?: "FF"
        val tacDefault = drl[0x9F92810DL]?.replace(" ", "") ?: "000000000000"
        val tacDenial = drl[0x9F92810EL]?.replace(" ", "") ?: "000000000000"
        val tacOnline = drl[0x9F92810FL]?.replace(" ", "") ?: "000000000000"
        payload.append("$limit$tacDefault$tacDenial$tacOnline")
    }
    // All entries are concatenated and wrapped in a single TLV, so the length covers every entry.
    return EmvConfigHelper.formTagLengthValueString(0xDF8242L, payload.toString())
}

/**
 * This is a prefix match, so any AID under this RID counts.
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
 * Spaces are removed before parsing, and null falls back to NO_LIMIT_DEFAULT. Text that is not a
 * number throws NumberFormatException. The result is zero-padded to 8 uppercase hex digits: "1
 * 000" gives 1000, which gives "000003E8".
 */
fun String?.toHexOrDefault(): String {
    val dec = this?.replace(" ", "")?.toInt() ?: NO_LIMIT_DEFAULT
    return String.format("%08X", dec)
}
