/*
 * Settings bound to XML by Simple XML through annotated getters and setters. Elements with
 * required=false may be absent and keep the defaults shown. tipEnabled and the three tip options
 * are required, so Simple XML reports an error if they are missing. The tip options are delegated
 * to restrictRange with a default value and the range 0..100.
 */
package com.valrefen.fcc

import com.valrefen.poilib.OfflineApprovalRule
import org.simpleframework.xml.Element

class FccGeneralConfig {
    /**
     * URL and key settings stay null when their element is missing, so readers must handle null.
     */
    @get:Element(name = "deviceManagementUrl", required = false)
    @set:Element(name = "deviceManagementUrl", required = false)
    var deviceManagementUrl: String? = null

    @get:Element(name = "deviceManagementActivationKey", required = false)
    @set:Element(name = "deviceManagementActivationKey", required = false)
    var deviceManagementActivationKey: String? = null

    @get:Element(name = "dccBinRangeUrl", required = false)
    @set:Element(name = "dccBinRangeUrl", required = false)
    var dccBinRangeUrl: String? = null

    @get:Element(name = "binMapUrl", required = false)
    @set:Element(name = "binMapUrl", required = false)
    var binMapUrl: String? = null

    @get:Element(name = "sendCardholderName", required = false)
    @set:Element(name = "sendCardholderName", required = false)
    var sendCardholderName: Boolean = false

    @get:Element(name = "tipEnabled") @set:Element(name = "tipEnabled") var tipEnabled: Boolean = false
    /**
     * Defaults 15, 18 and 20 and the range 0..100 are handed to restrictRange, which decides what
     * happens to values outside it.
     */
    @get:Element(name = "tipOption1") @set:Element(name = "tipOption1") var tipOption1: Int by restrictRange(15, 0..100)
    @get:Element(name = "tipOption2") @set:Element(name = "tipOption2") var tipOption2: Int by restrictRange(18, 0..100)
    @get:Element(name = "tipOption3") @set:Element(name = "tipOption3") var tipOption3: Int by restrictRange(20, 0..100)

    @get:Element(name = "dccLocalCurrency", required = false)
    @set:Element(name = "dccLocalCurrency", required = false)
    var dccLocalCurrency: String = "USD"

    /**
     * 840 is the ISO 4217 numeric code for USD, matching dccLocalCurrency's default, so the two
     * must be changed together.
     */
    @get:Element(name = "dccLocalCurrencyCode", required = false)
    @set:Element(name = "dccLocalCurrencyCode", required = false)
    var dccLocalCurrencyCode: Int = 840

    /**
     * Expected to hold one of the companion constants; because it is a plain String, other text is
     * not rejected here.
     */
    @get:Element(name = "dccPromptLogic", required = false)
    @set:Element(name = "dccPromptLogic", required = false)
    var dccPromptLogic: String = DCC_BIN_INCLUSIVE_PROMPT_LOGIC

    @get:Element(name = "dccParagraph1", required = false)
    @set:Element(name = "dccParagraph1", required = false)
    var dccParagraph1: String = "My charges will be converted using the exchange rate at the end of the hotel stay without further consultation."

    /**
     * The bracketed text is literal in this default; nothing in this class replaces it.
     */
    @get:Element(name = "dccParagraph2", required = false)
    @set:Element(name = "dccParagraph2", required = false)
    var dccParagraph2: String = "Currency conversion is provided by [clientName]."

    /**
     * When the element is missing, no offline approval rule applies beyond NONE.
     */
    @get:Element(name = "offlineApprovalRule", required = false)
    @set:Element(name = "offlineApprovalRule", required = false)
    var offlineApprovalRule: OfflineApprovalRule = OfflineApprovalRule.NONE

    /**
     * These are the two accepted dccPromptLogic values, with BinInclude as the default.
     */
    companion object {
        const val DCC_BIN_INCLUSIVE_PROMPT_LOGIC = "BinInclude"
        const val DCC_BIN_EXCLUSIVE_PROMPT_LOGIC = "BinExclude"
    }
}
