/*
 * Describes a PAL package event and converts it to and from a JSON object. Writing goes through
 * addJsonObject, which toJson wraps with a string buffer, and which nests validation errors
 * through the Iterable extension. parse reads the same keys back, consumes nulls, skips unknown
 * keys and leaves missing text fields empty.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.StringWriter

class PalEventData(
    val filename: String,
    val hash: String,
    val packageName: String,
    val variant: String,
    val version: String,
    val validationErrors: Iterable<PalValidationError>? = null
) : EventData {

    /**
     * Fixed at EVENT_DATA_TYPE (1) for every instance and written as a JSON number.
     */
    val eventDataType: Int = EVENT_DATA_TYPE

    /**
     * Builds a new writer over a string buffer, lets addJsonObject write one complete object, then
     * returns the buffered text.
     */
    override fun toJson(): String =
        StringWriter()
            .also { addJsonObject(JsonWriter(it)) }
            .toString()

    override fun addJsonObject(jsonWriter: JsonWriter) {
        jsonWriter.apply {
            beginObject()
            name(EVENT_DATA_TYPE_KEY).value(eventDataType)
            name(FILENAME_KEY).value(filename)
            name(HASH_KEY).value(hash)
            name(PACKAGE_NAME_KEY).value(packageName)
            name(VARIANT_KEY).value(variant)
            name(VERSION_KEY).value(version)
            // isValid and validations appear only when validationErrors is non-null; an empty
            // iterable gives isValid "true", while any error gives "false" plus the array, and
            // isValid is a string, not a boolean.
            validationErrors?.let {
                if (it.any()) {
                    name(IS_VALID_KEY).value("false")
                    name(VALIDATIONS_KEY)
                    it.addJsonObject(this)
                } else {
                    name(IS_VALID_KEY).value("true")
                }
            }
            endObject()
        }
    }

    companion object {
        /**
         * Expects exactly one JSON object; a null value is consumed and leaves that field at its
         * default.
         */
        fun parse(json: String): PalEventData =
            JsonReader(json.byteInputStream().reader()).use {
                var filename = ""
                var hash = ""
                var packageName = ""
                var variant = ""
                var version = ""
                var validationErrors: List<PalValidationError>? = null
                it.beginObject()
                while (it.hasNext()) {
                    val name = it.nextName()
                    if (it.peek() == JsonToken.NULL) {
                        it.nextNull()
                    } else {
                        // eventDataType and isValid are derived values, read and discarded
                        when (name) {
                            VALIDATIONS_KEY -> validationErrors = PalValidationError.parseArray(it)
                            FILENAME_KEY -> filename = it.nextString()
                            // nextString also accepts the numeric token written for eventDataType;
                            // the value is read only to advance the reader.
                            EVENT_DATA_TYPE_KEY -> it.nextString()
                            HASH_KEY -> hash = it.nextString()
                            VARIANT_KEY -> variant = it.nextString()
                            VERSION_KEY -> version = it.nextString()
                            PACKAGE_NAME_KEY -> packageName = it.nextString()
                            // Discarded because isValid is recomputed from validationErrors
                            // whenever the object is written again.
                            IS_VALID_KEY -> it.nextString()
                            else -> it.skipValue()
                        }
                    }
                }
                it.endObject()

                // A missing validations key gives null, so writing the result again omits isValid;
                // an empty array gives an empty list and isValid "true".
                PalEventData(filename, hash, packageName, variant, version, validationErrors)
            }
    }
}
