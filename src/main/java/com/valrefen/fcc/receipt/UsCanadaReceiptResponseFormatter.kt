package com.valrefen.fcc.receipt

/**
 * Six asterisks shown in place of the authorization code.
 */
private const val AUTH_CODE_PLACEHOLDER = "******"
private const val CARD_ISSUER_VISA = "VISA"
