package com.valrefen.ram.forms

import com.valrefen.ram.RamPromptFile
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

/**
 * Builds the payloads of the form commands: zero-terminated ASCII lines.
 */
object FormUtil {
    private const val CUSTOM_TIP_PROMPT_INDEX = 0

    private fun payload(lines: List<String>): ByteArray {
        val out = ByteArrayOutputStream()
        lines.forEach { line ->
            out.write(line.toByteArray(StandardCharsets.US_ASCII))
            // Every line, the last included, ends with a zero byte. An empty list gives an empty
            // array.
            out.write(0)
        }
        return out.toByteArray()
    }

    /** The form's lines, each prompt reference "#<index>" replaced by that prompt and each placeholder by its value. */
    fun getMenuSelectionEnhancedPayload(form: RamForm, promptFile: RamPromptFile, placeholders: Map<String, String>): ByteArray =
        payload(form.lines.map { line ->
            var text = if (line.startsWith("#")) {
                // A reference that is not a number, or has no prompt, stays as written.
                line.drop(1).toIntOrNull()?.let { promptFile[it] } ?: line
            } else line
            // Placeholders are applied after the prompt is substituted, so they also replace text
            // inside the prompt. They are applied in map order, so a value holding another
            // placeholder can be replaced again.
            placeholders.forEach { (placeholder, value) -> text = text.replace(placeholder, value) }
            text
        })

    /** The monetary keypad's prompt for a tip amount of the cardholder's choosing. */
    fun getCustomTipPayload(): ByteArray = payload(listOf("#$CUSTOM_TIP_PROMPT_INDEX", "TIP AMOUNT"))
}
