package com.valrefen.fcc.receipt

/**
 * Splits text into lines of at most [width] characters. Words are kept whole where they fit; a
 * word longer than a line is cut. With [hardBreak] the text is cut at exactly [width] characters,
 * without looking for spaces. Line breaks in the text always start a new line.
 */
internal class LineBreaker(
    private val text: String,
    private val width: Int,
    private val hardBreak: Boolean
) {
    fun split(): List<String> {
        val lines = ArrayList<String>()
        val w = width.coerceAtLeast(1)
        for (paragraph in text.split('\n')) {
            if (hardBreak) {
                if (paragraph.isEmpty()) lines.add("") else lines.addAll(paragraph.chunked(w))
                continue
            }
            var line = StringBuilder()
            for (word in paragraph.split(' ')) {
                var rest = word
                while (rest.length > w) {
                    if (line.isNotEmpty()) {
                        lines.add(line.toString())
                        line = StringBuilder()
                    }
                    lines.add(rest.substring(0, w))
                    rest = rest.substring(w)
                }
                if (line.isEmpty()) {
                    line.append(rest)
                } else if (line.length + 1 + rest.length <= w) {
                    line.append(' ').append(rest)
                } else {
                    lines.add(line.toString())
                    line = StringBuilder(rest)
                }
            }
            lines.add(line.toString())
        }
        return lines
    }
}
