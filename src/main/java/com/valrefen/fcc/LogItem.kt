/*
 * Immutable value pairing a text with directory and file strings, with data-class equality and
 * copy.
 */
package com.valrefen.fcc

data class LogItem(val directoryString: String, val fileString: String, val text: String)
