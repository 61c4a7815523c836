package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter

/**
 * The request or response part of a command: where its payload is read from or written to (a
 * blob URL with its access signature).
 */
class DataPayload(val location: String?) {

    /** Writes the payload as an object under the given name. */
    fun addJsonObject(name: String, jsonWriter: JsonWriter) {
        jsonWriter.name(name).beginObject()
        // A null location writes an empty object, which parse reads back as a null location.
        location?.let { jsonWriter.name(LOCATION_KEY).value(it) }
        jsonWriter.endObject()
    }

    companion object {
        private const val LOCATION_KEY = "location"

        /** Reads one object; unknown keys and nulls are skipped. */
        fun parse(reader: JsonReader): DataPayload {
            var location: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // An explicit null is skipped rather than read with nextString, which would throw
                // on it. The location then stays null.
                if (name == LOCATION_KEY && reader.peek() != JsonToken.NULL) location = reader.nextString()
                else reader.skipValue()
            }
            reader.endObject()
            return DataPayload(location)
        }
    }
}
