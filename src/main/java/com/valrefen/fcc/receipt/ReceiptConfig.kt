package com.valrefen.fcc.receipt

import org.simpleframework.xml.Element

/**
 * Receipt layout and texts, kept in Receipt.config. Every element is optional; a missing one keeps
 * its default.
 */
class ReceiptConfig {
    @get:Element(name = "receiptFormat", required = false)
    @set:Element(name = "receiptFormat", required = false)
    var receiptFormat: ReceiptFormat = ReceiptFormat.US

    /** Characters a line, margins included. */
    @get:Element(name = "width", required = false)
    @set:Element(name = "width", required = false)
    var width: Int = 40

    @get:Element(name = "marginLeft", required = false)
    @set:Element(name = "marginLeft", required = false)
    var marginLeft: Int = 0

    @get:Element(name = "marginRight", required = false)
    @set:Element(name = "marginRight", required = false)
    var marginRight: Int = 0

    @get:Element(name = "header", required = false)
    @set:Element(name = "header", required = false)
    var header: String? = null

    @get:Element(name = "footer", required = false)
    @set:Element(name = "footer", required = false)
    var footer: String? = null

    /** ISO 4217 alpha code of the amounts printed. */
    @get:Element(name = "currencyCode", required = false)
    @set:Element(name = "currencyCode", required = false)
    var currencyCode: String = "USD"

    @get:Element(name = "printSignatureLine", required = false)
    @set:Element(name = "printSignatureLine", required = false)
    var printSignatureLine: Boolean = true

    @get:Element(name = "signatureDisclaimer", required = false)
    @set:Element(name = "signatureDisclaimer", required = false)
    var signatureDisclaimer: String? = null

    @get:Element(name = "dccPreAuthDisclaimer", required = false)
    @set:Element(name = "dccPreAuthDisclaimer", required = false)
    var dccPreAuthDisclaimer: String? = null

    @get:Element(name = "dccVSDisclaimer", required = false)
    @set:Element(name = "dccVSDisclaimer", required = false)
    var dccVSDisclaimer: String? = null

    @get:Element(name = "dccMCDisclaimer", required = false)
    @set:Element(name = "dccMCDisclaimer", required = false)
    var dccMCDisclaimer: String? = null

    @get:Element(name = "dccDefaultDisclaimer", required = false)
    @set:Element(name = "dccDefaultDisclaimer", required = false)
    var dccDefaultDisclaimer: String? = null

    /** Whether transactions sent straight to Freeway (no card read) get receipt text too. */
    @get:Element(name = "enableCardNotPresentReceiptText", required = false)
    @set:Element(name = "enableCardNotPresentReceiptText", required = false)
    var enableCardNotPresentReceiptText: Boolean = false

    /** Receipt language when the card names none ("en", "fr" or "es"). */
    @get:Element(name = "defaultLanguage", required = false)
    @set:Element(name = "defaultLanguage", required = false)
    var defaultLanguage: String? = "en"
}
