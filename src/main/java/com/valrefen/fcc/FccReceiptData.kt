package com.valrefen.fcc

/**
 * Issuer value that marks gift card transactions.
 */
const val GIFT_CARD_ISSUER = "GIFT"
