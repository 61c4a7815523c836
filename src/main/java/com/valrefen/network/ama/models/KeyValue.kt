/*
 * Holds a string pair and writes collections of pairs as a JSON array of objects with key and
 * value fields.
 */
package com.valrefen.network.ama.models

import android.util.JsonWriter

data class KeyValue(
    val key: String,
    val value: String
) {
    companion object {
        /**
         * The caller owns the writer and must have it where a value is allowed, such as just after
         * name(); an empty iterable writes [].
         */
        fun toJsonArray(writer: JsonWriter, iterable: Iterable<KeyValue>) {
            writer.beginArray()
            iterable.forEach { value ->
                toJsonObj(writer, value)
            }
            writer.endArray()
        }

        private fun toJsonObj(writer: JsonWriter, value: KeyValue) {
            writer.beginObject()
            writer.name(KEY).value(value.key)
            writer.name(VALUE).value(value.value)
            writer.endObject()
        }
    }
}
