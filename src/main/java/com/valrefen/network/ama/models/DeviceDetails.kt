/*
 * Writes a device's identity fields as one JSON object through Android's JsonWriter and rebuilds
 * them from a JsonReader. The writer and the parser use the same key constants, so anything
 * addJsonObject produces can be read back by parse. The parser falls back to empty strings for
 * missing text fields, but the connection type is required.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter

const val APPLICATION_KEY = "application"
const val DEVICE_VERSION_KEY = "version"
const val MODEL_NUMBER_KEY = "modelNumber"
const val MANUFACTURER_KEY = "manufacturer"
const val SERIAL_NUMBER_KEY = "serialNumber"
const val KIF_SERIAL_NUMBER_KEY = "kifSerialNumber"
const val CONNECTION_TYPE_KEY = "connection"

data class DeviceDetails(
    private val application: String,
    private val deviceVersion: String,
    private val modelNumber: String,
    private val manufacturer: String,
    private val serialNumber: String,
    private val connection: DeviceConnectionType,
    private val kifSerialNumber: String? = null
) {
    enum class DeviceConnectionType {
        USB, BT, TCP, RS232
    }

    /**
     * Writes one complete object value, so the caller must already have written a property name or
     * be inside an array. The kifSerialNumber key is written only when it is non-null, and the
     * connection is written as the enum constant name, e.g. "USB".
     */
    fun addJsonObject(jsonWriter: JsonWriter) {
        jsonWriter.beginObject()
        jsonWriter.name(APPLICATION_KEY).value(application)
        jsonWriter.name(DEVICE_VERSION_KEY).value(deviceVersion)
        jsonWriter.name(MODEL_NUMBER_KEY).value(modelNumber)
        jsonWriter.name(MANUFACTURER_KEY).value(manufacturer)
        jsonWriter.name(SERIAL_NUMBER_KEY).value(serialNumber)
        kifSerialNumber?.let { jsonWriter.name(KIF_SERIAL_NUMBER_KEY).value(it) }
        jsonWriter.name(CONNECTION_TYPE_KEY).value(connection.name)
        jsonWriter.endObject()
    }

    companion object {
        /**
         * Expects the reader at the start of an object and leaves it just past that object's end.
         * Keys may come in any order, unknown keys are skipped, and a key that appears twice keeps
         * its last value.
         */
        fun parse(jsonReader: JsonReader): DeviceDetails {
            jsonReader.beginObject()
            var application = ""
            var deviceVersion = ""
            var modelNumber = ""
            var manufacturer = ""
            var serialNumber = ""
            var kifSerialNumber: String? = null
            var connection: DeviceConnectionType? = null

            while (jsonReader.hasNext()) {
                val name = jsonReader.nextName()
                // Null values are consumed and ignored
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull()
                    continue
                }
                when (name) {
                    APPLICATION_KEY -> jsonReader.nextString().also { application = it }
                    DEVICE_VERSION_KEY -> jsonReader.nextString().also { deviceVersion = it }
                    MODEL_NUMBER_KEY -> jsonReader.nextString().also { modelNumber = it }
                    MANUFACTURER_KEY -> jsonReader.nextString().also { manufacturer = it }
                    SERIAL_NUMBER_KEY -> jsonReader.nextString().also { serialNumber = it }
                    KIF_SERIAL_NUMBER_KEY -> jsonReader.nextString().also { kifSerialNumber = it }

                    // The text is upper-cased before the lookup, so "bt" maps to BT; any other
                    // text, such as "wifi", makes valueOf throw IllegalArgumentException.
                    CONNECTION_TYPE_KEY -> connection = DeviceConnectionType.valueOf(jsonReader.nextString().toUpperCase())
                    else -> jsonReader.skipValue()
                }
            }
            jsonReader.endObject()

            // A missing or null connection key ends in IllegalArgumentException, whereas the
            // string fields quietly fall back to empty strings.
            return DeviceDetails(
                application,
                deviceVersion,
                modelNumber,
                manufacturer,
                serialNumber,
                connection ?: throw IllegalArgumentException("Must have a valid connection type"),
                kifSerialNumber
            )
        }
    }
}
