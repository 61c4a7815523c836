/*
 * Builds a plain-text receipt in one StringBuilder. Each write call appends whole lines in the
 * order it is made, and toString returns everything written so far. Content is laid out within
 * effectiveWidth, and most writers prefix the left margin first. writeTextBlock and write2Column
 * pass longer text to LineBreaker and lay out each returned piece, and the header, footer and rule
 * writers build on the lower-level ones.
 */
package com.valrefen.fcc.receipt

import com.valrefen.fcc.padTo
import com.valrefen.fcc.repeat
import com.valrefen.fcc.withLine
import kotlin.math.max

class ReceiptFormatter(
    width: Int,
    marginRight: Int,
    private val marginLeft: Int
) {

    enum class Alignment {
        LEFT, CENTER, RIGHT
    }

    private val sb = StringBuilder()
    /**
     * Example: width 42 with margins of 1 and 1 leaves 40 columns for content.
     */
    private val effectiveWidth = width - (marginLeft + marginRight)

    /**
     * Column where write2Column starts its second column; it starts at 0, so set it before
     * calling.
     */
    var col2Offset: Int = 0

    fun writeTextBlock(
        text: String?,
        alignment: ReceiptFormatter.Alignment
    ) {
        // Null or empty text writes nothing, not even the trailing blank line.
        if (text.isNullOrEmpty())
            return
        LineBreaker(text, effectiveWidth, false).split().forEach {
            when (alignment) {
                ReceiptFormatter.Alignment.LEFT -> writeLine(it, null, null)
                ReceiptFormatter.Alignment.CENTER -> writeLine(null, it, null)
                ReceiptFormatter.Alignment.RIGHT -> writeLine(null, null, it)
            }
        }
        writeBlankLine()
    }

    fun writeBlankLine() {
        sb.append('\n')
    }

    fun writeDashRule() {
        writeBanner('-', null)
    }

    fun writeLine(left: String?, mid: String?, right: String?) {
        writeLeftMargin()
        sb.append(withLine {
            var curPos = 0
            if (!left.isNullOrEmpty()) {
                append(left)
                curPos += left.length
            }
            if (!mid.isNullOrEmpty()) {
                // With width 40 and mid "SALE", midPos is 18; if left already runs past 18, mid
                // moves to the next line, where the padTo target length + midPos reaches the same
                // column.
                val midPos = (effectiveWidth - mid.length) / 2
                if (curPos > midPos) {
                    append('\n')
                    padTo(length + midPos, ' ')
                } else {
                    padTo(midPos, ' ')
                }
                append(mid)
                curPos = midPos + mid.length
            }
            if (!right.isNullOrEmpty()) {
                // Right text ends flush at effectiveWidth; if earlier text passes its start, it
                // moves to the next line in the same way.
                val rightPos = effectiveWidth - right.length
                if (curPos > rightPos) {
                    append('\n')
                    padTo(length + rightPos, ' ')
                } else {
                    padTo(rightPos, ' ')
                }
                append(right)
            }

            append('\n')
        })
    }

    fun writeLeftMargin() {
        sb.append(' '.repeat(marginLeft))
    }

    fun writeKeyValue(key: String, value: String?) {
        // A null value is shown as "(null)", and the key gets no colon.
        if (value == null) {
            writeLine(key, null, "(null)")
            return
        }
        val shortKey = "$key: "
        when {
            // When key and value together exceed the width, the value goes right-aligned on a line
            // of its own.
            shortKey.length + value.length > effectiveWidth -> {
                writeLine(shortKey, null, null)
                writeLine(null, null, value)
            }
            else -> writeLine(shortKey, null, value)
        }
    }

    /**
     * Writes a label and a value at col2Offset; a value too long for one line is wrapped
     * onto following lines at the same offset.
     */
    fun write2Column(columnOne: String?, columnTwo: String?) {
        writeLeftMargin()

        val length = (columnOne?.length ?: 0) + (columnTwo?.length ?: 0) + col2Offset

        // Rows shorter than the width, or with no second column, fit on one line.
        if (length < effectiveWidth || columnTwo == null) {
            sb.append(withLine {
                append("$columnOne:")
                padTo(col2Offset, ' ')
                append(columnTwo)
                append('\n')
            })
        } else {
            // The value is wrapped to the space right of col2Offset; only the first piece carries
            // the label, and later pieces are padded to the same column.
            LineBreaker(columnTwo!!, effectiveWidth - col2Offset, true).split().forEachIndexed { index, it ->
                sb.append(withLine {
                    if (index == 0) {
                        append("$columnOne:")
                    }
                    padTo(col2Offset, ' ')
                    append(it)
                    append('\n')
                })
            }
        }
    }

    fun writeSignatureLine(noSigReason: String?) {
        sb.append(withLine {
            if (noSigReason.isNullOrEmpty()) {
                append("X ")
                // max keeps the repeat count from going negative when effectiveWidth is below 2.
                append('_'.repeat(max(effectiveWidth - 2, 0)))
            } else {
                append("X ")
                append(noSigReason)
            }
            append('\n')
        })
    }

    fun writeBanner(ch: Char, centerText: String?) {
        if (centerText.isNullOrEmpty()) {
            writeLeftMargin()
            sb.append(ch.repeat(effectiveWidth)).append('\n')
        } else {
            // Example: width 40 and "TOTAL" give padLen 33, which is odd, so it becomes 32 with
            // extra 2, and 16 fill characters go on each side: 16+1+5+2+16 = 40.
            var padLen = effectiveWidth - (centerText.length + 2)
            // we'll write the extra character as padding if the equation is not even
            var extra = 1
            if (padLen % 2 != 0) {
                padLen--
                extra = 2
            }
            // we'll write at least one char of padding if we're having issues
            val centerSep = (padLen / 2).coerceAtLeast(1)
            writeLeftMargin()
            sb.append(ch.repeat(centerSep)).append(' ')
                .append(centerText).append(' '.repeat(extra)).append(ch.repeat(centerSep)).append('\n')
        }
    }

    /**
     * Appended verbatim, without the left margin.
     */
    fun writeRaw(raw: String) {
        sb.append(raw)
    }

    fun printFooter(footer: String?) {
        if (footer != null) {
            writeTextBlock(footer, ReceiptFormatter.Alignment.CENTER)
            writeBlankLine()
        }
    }

    /**
     * A null argument writes nothing; writeTextBlock ends with its own blank line, so headers and
     * footers end with two blank lines.
     */
    fun printHeader(header: String?) {
        if (header != null) {
            writeBlankLine()
            writeTextBlock(header, ReceiptFormatter.Alignment.CENTER)
            writeBlankLine()
        }
    }

    override fun toString(): String {
        return sb.toString()
    }
}
