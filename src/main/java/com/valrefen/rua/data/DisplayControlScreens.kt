/*
 * Lists the prompt screens; each constant's name is its key in the DisplayControlScreensText
 * bundle, so renaming a constant needs a matching bundle key.
 */
package com.valrefen.rua.data

const val RESOURCE_NAME = "DisplayControlScreensText"

enum class DisplayControlScreens {
    SECURED_BY_VALREFEN,
    CREDIT_DEBIT_PROMPT,
    APPROVED_PROMPT,
    DECLINED_PROMPT,
    AUTHORIZING_PROMPT,
    CANCELLING_PROMPT,
    PROCESSING_PROMPT,
    NOT_AUTHORIZED_PROMPT,
    VOIDED_PROMPT,
    APPROVED_REMOVE_CARD_PROMPT,
    DECLINED_REMOVE_CARD_PROMPT
}
