package com.valrefen.ram

/**
 * The prompts of one language as the reader holds them (PROMPT.<language>), by their index.
 */
class RamPromptFile(val language: String, val prompts: List<String>) {
    /** The prompt of an index; "" for one the file does not have. */
    operator fun get(index: Int): String = prompts.getOrNull(index) ?: ""
}
