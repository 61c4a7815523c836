package com.valrefen.fcc

/**
 * Builds one piece of text in a fresh StringBuilder and returns it as a String.
 */
fun withLine(block: StringBuilder.() -> Unit): String = StringBuilder().apply(block).toString()

/**
 * Appends [ch] until the builder holds [length] characters; a builder already that long is left as is.
 */
fun StringBuilder.padTo(length: Int, ch: Char): StringBuilder {
    while (this.length < length) append(ch)
    return this
}

/**
 * [n] copies of this character; zero or less gives an empty string.
 */
fun Char.repeat(n: Int): String = toString().repeat(n.coerceAtLeast(0))

/**
 * Replaces every character with [maskChar] except the first [keepStart] and the last [keepEnd],
 * e.g. "4111111111111111".maskString('*', 0, 4) gives "************1111".
 */
fun String.maskString(maskChar: Char, keepStart: Int, keepEnd: Int): String {
    val sb = StringBuilder(this)
    for (i in keepStart until length - keepEnd) sb.setCharAt(i, maskChar)
    return sb.toString()
}
