package com.valrefen.rua.card

/**
 * PIN-related values are shared with other files, while the remaining defaults stay private to
 * this file.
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
 * These P2 values choose which EMV tag sets to disable, and none of them includes UnionPay tags.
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
private const val AUTH_RESPONSE_CODE_DECLINE = "3035"
private const val AUTH_RESPONSE_CODE_OFFLINE_DECLINE = "5A34"
/**
 * The list is hex of ASCII two-character codes joined together, including the approve and decline
 * codes above.
 */
private const val DEFAULT_AUTHORIZATION_RESPONSE_CODE_LIST =
    "59315A3159325A3259335A333030303530313034"

private const val DEFAULT_TERMINAL_CAPABILITIES = "E028C8"
