package com.valrefen.ram.forms

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.ram.RamMessage

/**
 * A form file of the reader (such as the tip prompt ChkTip.txt): "key=value" lines naming the input mode and form type,
 * then the form's lines ("Line=..."), which may hold placeholders and prompt references ("#<index>").
 */
class RamForm private constructor(
    private val inputMode: RamMessage.UserInputMode,
    private val formType: RamMessage.RamFormTypes,
    val lines: List<String>,
) {
    fun getInputMode(): RamMessage.UserInputMode = inputMode

    fun getFormType(): RamMessage.RamFormTypes = formType

    companion object {
        @Throws(PoiLibFailureException::class)
        fun parse(text: String): RamForm {
            // The input mode and form type used when the file does not name them.
            var inputMode = RamMessage.UserInputMode.SingleKey
            var formType = RamMessage.RamFormTypes.None
            val lines = mutableListOf<String>()
            // Lines are trimmed and blank lines are skipped.
            text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
                val key = line.substringBefore('=').trim()
                // A line without '=' gives an empty value.
                val value = line.substringAfter('=', "").trim()
                try {
                    // Unknown keys are ignored. A repeated InputMode or FormType overrides the
                    // earlier one, and Line entries keep their file order.
                    when (key) {
                        "InputMode" -> inputMode = RamMessage.UserInputMode.valueOf(value)
                        "FormType" -> formType = RamMessage.RamFormTypes.valueOf(value)
                        "Line" -> lines.add(value)
                    }
                } catch (e: IllegalArgumentException) {
                    // valueOf is case-sensitive, so a misspelt or wrongly cased mode or type fails
                    // the whole parse.
                    throw PoiLibFailureException("Invalid form line: $line", 3130, e)
                }
            }
            return RamForm(inputMode, formType, lines)
        }
    }
}
