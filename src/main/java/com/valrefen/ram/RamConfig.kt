package com.valrefen.ram

import com.valrefen.logger.Logger

private const val META_CATEGORY = "Meta"
private const val META_DESCRIPTION = "Description"
private const val META_VERSION = "Version"
private const val MAIN_CATEGORY = "Main"
private const val MAIN_CONFIRM_AMOUNT = "ConfirmAmount"
private const val MAIN_BAD_READS_MANUAL = "BadReadsPromptForManualEntry"
private const val MAIN_CANCEL_PROMPTS_MANUAL = "CancelPromptsForManualEntry"
private const val MAIN_DISABLE_CVV_FOR_MANUAL = "DisableCVVforManualEntry"
private const val MAIN_DEFAULT_LANGUAGE = "DefaultLanguage"
private const val MAIN_SUPPORTED_LANGUAGES = "SupportedLanguages"
private const val MAIN_AID_AUTO_SELECT = "AidAutoSelect"
private const val MAIN_AID_PRIORITY_LIST = "AidPriorityList"
private const val DISPLAY_CATEGORY = "Display"
private const val DISPLAY_MODE = "Mode"

/**
 * Main configuration file received for and managed by a specific pinpad reader
 *
 * @property dictionary [HashMap] Holds all explicitly-set settings, grouped by category
 */
data class RamConfig(
    private val dictionary: HashMap<String, MutableList<RamConfigLine>>
) {

    /**
     * Description of this config for user identification
     */
    val description: String get() = getValueOrDefault(META_CATEGORY, META_DESCRIPTION, "Unknown")

    /**
     * Version designating which configuration file this is
     */
    val version: Int get() = getValueOrDefault(META_CATEGORY, META_VERSION, 0)

    /**
     * Whether to prompt the customer to confirm the payment amount
     */
    val confirmAmount: Boolean get() = getValueOrDefault(MAIN_CATEGORY, MAIN_CONFIRM_AMOUNT, false)

    /**
     * Whether the pinpad should prompt the customer to manually enter card information when the card read results in a
     * Bad Read error
     */
    val badReadsPromptForManualEntry: Boolean get() = getValueOrDefault(MAIN_CATEGORY, MAIN_BAD_READS_MANUAL, false)

    /**
     * Whether to immediately cancel any card reading prompts (card inserted, scanned, etc) and proceed to manually
     * enter card information
     */
    val cancelPromptsForManualEntry: Boolean get() = getValueOrDefault(MAIN_CATEGORY, MAIN_CANCEL_PROMPTS_MANUAL, false)

    /**
     * Whether to prevent manual-entry payments from including a CVV validation code
     */
    val disableCVVforManualEntry: Boolean get() = getValueOrDefault(MAIN_CATEGORY, MAIN_DISABLE_CVV_FOR_MANUAL, false)

    /**
     * Default Language to use with this reader
     */
    val defaultLanguage: String get() = getValueOrDefault(MAIN_CATEGORY, MAIN_DEFAULT_LANGUAGE, "en")

    /**
     * List of languages supported by this reader, represented by their LanguageCodes, as a comma-separated list.
     */
    val supportedLanguages: List<String> get() = getValueOrDefault(MAIN_CATEGORY, MAIN_SUPPORTED_LANGUAGES, listOf("en"))

    /**
     * Whether for this reader the start_processing transaction will automatically select the priority AID or should
     * prompt the user to select among all available AIDs
     */
    val aidAutoSelect: Boolean get() = getValueOrDefault(MAIN_CATEGORY, MAIN_AID_AUTO_SELECT, false)

    /**
     * Priority list of AIDs, as a comma-separated list of strings.
     */
    val aidPriorityList: List<String> get() = getValueOrDefault(MAIN_CATEGORY, MAIN_AID_PRIORITY_LIST, listOf())

    /**
     * Display mode of the reader, `0` by default
     */
    val mode: Int get() = getValueOrDefault(DISPLAY_CATEGORY, DISPLAY_MODE, 0)

    /**
     * Language object based on the configured language settings
     */
    val language: RamLanguage get() = RamLanguage(defaultLanguage, supportedLanguages)

    /**
     * Update value of setting with provided key in provided category
     *
     * If key does not exist, it will be added
     *
     * @param category [String] the category in which to update given key
     * @param key [String] the key to update
     * @param value [String] the value to which to update the key
     *
     * @return [Boolean] `false` if the setting already had this value, `true` otherwise
     */
    fun updateSetting(category: String, key: String, value: String): Boolean {
        // A missing category and a missing key both leave oldSetting null, so either case falls
        // through to an insert.
        val section = dictionary[category]
        val oldSetting = section?.find(key)
        // Only an identical value for an existing key returns false; a null oldSetting never
        // equals a non-null value, so new keys always return true.
        if (oldSetting?.value == value) { return false }

        // When the category is new this list is created here and registered in the dictionary at
        // the end of the method.
        val lines = section ?: mutableListOf()
        // The old line is removed and the new one appended, so an updated key moves to the end of
        // its section.
        oldSetting?.let { lines.remove(oldSetting) }
        lines.add(RamConfigLine.Setting(key, value))

        // Add lines to dictionary if it was a new section (lines are already in dictionary if section is not null)
        section ?: { dictionary[category] = lines }()

        return true
    }

    /**
     * Converts this config to its String representation, to be sent to the reader for saving to file
     *
     * @return [String] this config to String
     */
    fun toFileString(): String {
        // Settings with no category are written first, without a header, so they still precede any
        // "[Category]" line when the file is parsed again.
        val buffer = StringBuilder()
        // The key "" marks settings that appeared before any header; it is skipped in the loop
        // below so it never gets a "[]" header.
        dictionary[""]?.let { ungrouped -> if (ungrouped.isNotEmpty()) {
            buffer.append(toFileString(ungrouped))
            buffer.append("\r\n")
        } }
        dictionary.forEach { (category, section) ->
            if (category.isNotEmpty()) {
                val header = "[$category]\r\n"
                // An empty section still writes its header so the category survives a save and
                // reload.
                val formatted = if (section.isEmpty()) { header } else { header + toFileString(section) + "\r\n" }
                buffer.append(formatted)
            }
        }
        // The trim drops the trailing line break after the last section; blank comment lines at
        // either end of the file are lost the same way.
        return buffer.toString().trim()
    }

    /**
     * Converts settings lines in the provided collection to their String representation
     *
     * @see [RamConfigLine.toString]
     *
     * @param lines [Collection] lines to stringify
     *
     * @return [String] lines to String
     */
    private fun toFileString(lines: Collection<RamConfigLine>) =
        lines.joinToString("\r\n")

    /**
     * Gets the value for a setting in this file, or null
     *
     * @param category [String] the category in which to find the setting (`Meta`, `Main`, etc)
     * @param key [String] the name of the setting within the category
     *
     * @return [String]? the value of the setting, or null if it was not found
     */
    fun getValueStringOrNull(category: String, key: String) =
        dictionary[category]?.find(key)?.value

    /**
     * Gets the value for the requested setting, or a provided default value if one was not found
     *
     * Uses the provided translator to convert the value from [String] to the requested type
     *
     * @param category [String] the category in which to find the setting (`Meta`, `Main`, etc)
     * @param key [String] the name of the setting within the category
     * @param default [Any] the type of the value this retrieval expects, to be returned by default if requested value
     * DNE or cannot be translated to the expected type
     * @param translator [(String) -> Any?] function to translate from the [String] value to the expected type
     *
     * @return [Any] value of the requested setting in expected type, or the default
     */
    private inline fun <reified T: Any> getValueOrDefault(category: String, key: String, default: T, translator: (String) -> Any?) =
        getValueStringOrNull(category, key)?.let { translator(it) } as? T ?: default

    /**
     * Gets string value for the requested setting, or a provided default value if it was not found
     *
     * @see [getValueOrDefault] for more details
     *
     * @param category [String] the category in which to find the setting (`Meta`, `Main`, etc)
     * @param key [String] the name of the setting within the category
     * @param default [String] default value to return if requested value DNE
     *
     * @return [String] value of the requested setting or the default
     */
    private fun getValueOrDefault(category: String, key: String, default: String) =
        getValueOrDefault(category, key, default) { it }

    /**
     * Gets a list of string value for the requested setting, or a provided default value if it was not found
     *
     * String must be split by comma into a list of [String]
     *
     * @see [getValueOrDefault] for more details
     *
     * @param category [String] the category in which to find the setting (`Meta`, `Main`, etc)
     * @param key [String] the name of the setting within the category
     * @param default [List<String>] default value to return if requested value DNE
     *
     * @return [List<String>] the value of the setting or the default
     */
    private fun getValueOrDefault(category: String, key: String, default: List<String>) =
        getValueOrDefault(category, key, default) { it.split(",") }

    /**
     * Gets boolean value for the requested setting, or a provided default value if it was not found
     *
     * Any String other than `"true"` (ignoring case) will translate to `false`
     *
     * @see [getValueOrDefault] for more details
     *
     * @param category [String] the category in which to find the setting (`Meta`, `Main`, etc)
     * @param key [String] the name of the setting within the category
     * @param default [Boolean] default value to return if requested value DNE
     *
     * @return [Boolean] the value of the setting or the default
     */
    private fun getValueOrDefault(category: String, key: String, default: Boolean) =
        getValueOrDefault(category, key, default) { it.toBoolean() }

    /**
     * Gets int value for the requested setting, or a provided default value if it was not found
     *
     * Translating to int will be attempted on any String, but will result in `null` if value cannot be parsed as int
     *
     * @see [getValueOrDefault] for more details
     *
     * @param category [String] the category in which to find the setting (`Meta`, `Main`, etc)
     * @param key [String] the name of the setting within the category
     * @param default [Int] default value to return if requested value DNE
     *
     * @return [Int] the value of the setting or the default
     */
    private fun getValueOrDefault(category: String, key: String, default: Int) =
        getValueOrDefault(category, key, default) { it.toIntOrNull() }

    /**
     * Log this config with [logger] at INFO
     *
     * @param logger [Logger] to use when logging
     */
    fun logConfig(logger: Logger) = with (logger) {
        // Each property is read through its getter, so the log shows the defaults that were
        // applied, not the raw file text.
        i("Loaded config $description $version")
        i("   confirmAmount:                $confirmAmount")
        i("   badReadsPromptForManualEntry: $badReadsPromptForManualEntry")
        i("   cancelPromptsForManualEntry:  $cancelPromptsForManualEntry")
        i("   disableCVVForManualEntry:     $disableCVVforManualEntry")
        i("   defaultLanguage:              $defaultLanguage")
        i("   supportedLanguages:           $supportedLanguages")
        i("   aidAutoSelect:                $aidAutoSelect")
        i("   aidPriorityList:              $aidPriorityList")
        i("   mode:                         $mode")
    }

    /**
     * A 'Line' of content in a Ram config file
     */
    sealed class RamConfigLine {

        /**
         * Comment or blank line:
         *
         * ```
         * ;; Hello World
         * ```
         *
         * @property text [String] text in comment
         */
        data class Comment(val text: String): RamConfigLine() {
            /**
             * Blank lines are also stored as comments, so they are written back unchanged.
             */
            override fun toString() = text
        }

        /**
         * Setting:
         *
         * ```
         * Description = Default config
         * ```
         *
         * @property key [String] name label
         * @property value [String] value designated
         */
        data class Setting(val key: String, val value: String): RamConfigLine() {
            /**
             * The spaces around "=" are not written back, but parsing trims key and value, so
             * reading the file again gives the same setting.
             */
            override fun toString() = "$key=$value"
        }
    }

    /**
     * In the reified getValueOrDefault, the "as? T" cast sends a failed translation back to the
     * default. For example, a Version of "abc" makes toIntOrNull return null, so version falls
     * back to 0. For lists, splitting on "," does not trim the parts, so "en, fr" gives the
     * entries "en" and " fr".
     */
    companion object {

        /**
         * Parses this config from given [String]
         */
        fun parse(readerLines: String) = RamConfig(parseIniSettings(readerLines))

        /**
         * Parse settings from ini-formatted file off reader to usable data format
         *
         * File must be formatted as **Windows-style Plain Text Ini** and should look similar to the example.
         * > `;; This is a comment line, ignored by parser`
         * > To assign a configuration setting within a category, use the format:
         * > `Key=Value`
         * > To declare a category, use the format:
         * >
         * > `[Category]`
         * >
         * > Followed by the setting name, an = sign, and finally, the value of the setting.
         *
         * @param readerLines [String] the file content received from the reader
         *
         * @return [HashMap] holding all settings received from reader
         */
        fun parseIniSettings(readerLines: String): HashMap<String, MutableList<RamConfigLine>> {
            val dictionary = hashMapOf<String, MutableList<RamConfigLine>>()
            // Lines that come before any "[Category]" header are collected under the key "".
            var currentSection = dictionary.getOrPut("") { mutableListOf() }

            // Lines are split only on "\r\n"; with bare "\n" endings the whole text is read as one
            // line.
            readerLines.split("\r\n").forEach { line ->
                if (line.startsWith("[") && line.endsWith("]")) {
                    // The header name is trimmed, so "[ Main ]" and "[Main]" map to the same
                    // section.
                    val name = line.substring(1, line.length - 1).trim()
                    // getOrPut merges a repeated header into the existing section instead of
                    // starting a new one.
                    currentSection = dictionary.getOrPut(name) { mutableListOf() }

                } else if (line.isBlank() || line.startsWith(";;") || !line.contains("=")) {
                    currentSection.add(RamConfigLine.Comment(line))

                } else {
                    // Lines without "=" are kept as comments above, so every line that reaches
                    // here contains "=".
                    val assignIndex = line.indexOf("=")
                    val key = line.substring(0, assignIndex).trim()
                    // Only the first "=" splits the line, so a value may itself contain "=" signs.
                    val value = line.substring(assignIndex + 1).trim()

                    // Replace any existing setting with the same key
                    currentSection.newOrUpdateSetting(key, value)
                }
            }

            val ungrouped = dictionary[""]
            // The ungrouped section is removed when it stayed empty, so parsing text that has no
            // top-level lines leaves no "" key.
            ungrouped?.let { if (it.isEmpty()) { dictionary.remove("") }}
            return dictionary
        }

        /**
         * Update an existing setting of the given key in this list to new value, or create it
         *
         * @param key [String] the name of the setting
         * @param value [String] the value to assign to the setting
         */
        private fun MutableList<RamConfigLine>.newOrUpdateSetting(key: String, value: String) {
            // A repeated key keeps only its last value, and that value moves to the end of the
            // section.
            find(key)?.let { this.remove(it) }
            add(RamConfigLine.Setting(key, value))
        }

        /**
         * Default config
         */
        val DEFAULT get() = RamConfig(hashMapOf(
            META_CATEGORY to mutableListOf<RamConfigLine>(RamConfigLine.Setting(META_DESCRIPTION, "Default (not set)"))
        ))

        /**
         * Find the setting with the provided key, or return `null`
         */
        private fun Collection<RamConfigLine>.find(key: String) =
            filterIsInstance<RamConfigLine.Setting>().find { it.key == key }
    }
}

/**
 * Known config settings, grouped by category
 */
val ramConfigMap: Map<String, List<RamConfigId>> = hashMapOf(
    META_CATEGORY to listOf(
        RamConfigId(META_CATEGORY, META_DESCRIPTION),
        RamConfigId(META_CATEGORY, META_VERSION),
    ),
    MAIN_CATEGORY to listOf(
        RamConfigId(MAIN_CATEGORY, MAIN_AID_AUTO_SELECT),
        RamConfigId(MAIN_CATEGORY, MAIN_AID_PRIORITY_LIST),
        RamConfigId(MAIN_CATEGORY, MAIN_BAD_READS_MANUAL),
        RamConfigId(MAIN_CATEGORY, MAIN_CANCEL_PROMPTS_MANUAL),
        RamConfigId(MAIN_CATEGORY, MAIN_CONFIRM_AMOUNT),
        RamConfigId(MAIN_CATEGORY, MAIN_DEFAULT_LANGUAGE),
        RamConfigId(MAIN_CATEGORY, MAIN_DISABLE_CVV_FOR_MANUAL),
        RamConfigId(MAIN_CATEGORY, MAIN_SUPPORTED_LANGUAGES),
    ),
    DISPLAY_CATEGORY to listOf(
        RamConfigId(DISPLAY_CATEGORY, DISPLAY_MODE),
    ),
)
