/*
 * Private byte counts, amount-field lengths, and the zero and 0xFF byte values for the tag
 * helpers.
 */
package com.valrefen.ram.card

private const val SALE_BYTES = 0
private const val RETURN_BYTES = 32
private const val AMOUNT_NUMERIC_LENGTH = 12
private const val AMOUNT_BINARY_LENGTH = 4
private const val NULL_BYTE: Byte = 0.toByte()
private const val FF_BYTE: Byte = 0xFF.toByte()
