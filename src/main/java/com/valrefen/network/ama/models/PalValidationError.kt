/*
 * Records one mismatch found while validating a PAL package, as a setting name with expected and
 * actual values, and reads or writes it as JSON. Instances come only from the checksum, setting
 * and version factories or from parseArray. The JSON form holds setting, expected and actual but
 * not the error type, so a parsed error always comes back as a SETTING error.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.StringWriter

private const val SETTING_KEY = "setting"
private const val EXPECTED_KEY = "expected"
private const val ACTUAL_KEY = "actual"

class PalValidationError private constructor(
    private val type: PalValidationErrorType,
    val setting: String,
    val expected: String,
    val actual: String
) {

    /**
     * Writes one object where the writer currently stands; the Iterable extension calls it for
     * each element of a validations array.
     */
    fun addJsonObject(jsonWriter: JsonWriter) {
        toJsonObj(jsonWriter, this)
    }

    override fun toString(): String {
        return "PalValidationError(setting='$setting', expected='$expected', actual='$actual')"
    }

    private enum class PalValidationErrorType {
        CHECKSUM,
        SETTING,
        VERSION
    }

    companion object {

        /**
         * Returns a standalone JSON array string with its own writer; an empty iterable gives [].
         */
        fun toJsonArray(iterable: Iterable<PalValidationError>): String =
            StringWriter()
                .also {
                    JsonWriter(it).apply {
                        beginArray()
                        iterable.forEach { e -> toJsonObj(this, e) }
                        endArray()
                    }
                }
                .toString()

        private fun toJsonObj(writer: JsonWriter, e: PalValidationError) {
            writer.apply {
                beginObject()
                name(SETTING_KEY).value(e.setting)
                name(EXPECTED_KEY).value(e.expected)
                name(ACTUAL_KEY).value(e.actual)
                endObject()
            }
        }

        /**
         * The file name is stored as setting, so it appears under the setting key in JSON.
         */
        fun checksum(file: String, expected: String, actual: String) =
            PalValidationError(PalValidationErrorType.CHECKSUM, file, expected, actual)

        fun setting(setting: String, expected: String, actual: String) =
            PalValidationError(PalValidationErrorType.SETTING, setting, expected, actual)

        /**
         * Uses the literal name version, so version("2", "1") writes setting version, expected 2,
         * actual 1.
         */
        fun version(expected: String, actual: String) =
            PalValidationError(PalValidationErrorType.VERSION, "version", expected, actual)

        /**
         * The reader must sit at an array; each element is read as an object and the reader ends
         * just past the closing bracket.
         */
        fun parseArray(jsonReader: JsonReader): List<PalValidationError> {
            val validationErrors = mutableListOf<PalValidationError>()

            jsonReader.apply {
                beginArray()
                while (hasNext()) {
                    validationErrors.add(parse(this))
                }
                endArray()
            }
            return validationErrors
        }

        /**
         * Missing or null fields become empty strings and unknown keys are skipped.
         */
        private fun parse(reader: JsonReader): PalValidationError {
            var setting = ""
            var expected = ""
            var actual = ""

            reader.apply {
                beginObject()
                while (hasNext()) {
                    val name = nextName()
                    if (peek() == JsonToken.NULL) {
                        nextNull()
                    } else {
                        when (name) {
                            SETTING_KEY -> setting = nextString()
                            EXPECTED_KEY -> expected = nextString()
                            ACTUAL_KEY -> actual = nextString()
                            else -> skipValue()
                        }
                    }
                }
                endObject()
            }

            // The error type is not serialized, so parsed errors are treated as setting errors
            return PalValidationError(PalValidationErrorType.SETTING, setting, expected, actual)
        }
    }
}
