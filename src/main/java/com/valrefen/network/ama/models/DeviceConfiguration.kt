package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter

/**
 * The configuration of a device of one type ("ram", "rba", "upp"), kept as its named values.
 * It is written under its type key, the way DeviceManifest reads it back.
 */
data class DeviceConfiguration(val deviceType: String, val values: List<KeyValue>) {

    fun addJsonObject(jsonWriter: JsonWriter) {
        jsonWriter.name(deviceType).beginObject()
        values.forEach { jsonWriter.name(it.key).value(it.value) }
        jsonWriter.endObject()
    }

    companion object {
        /** Reads the object after the type key; values are kept as text, nested values skipped. */
        fun parse(deviceType: String, reader: JsonReader): DeviceConfiguration {
            val values = mutableListOf<KeyValue>()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                when (reader.peek()) {
                    JsonToken.STRING, JsonToken.NUMBER -> values.add(KeyValue(name, reader.nextString()))
                    JsonToken.BOOLEAN -> values.add(KeyValue(name, reader.nextBoolean().toString()))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return DeviceConfiguration(deviceType, values)
        }
    }
}
