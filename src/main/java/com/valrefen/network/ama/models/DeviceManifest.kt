/*
 * Builds a manifest for a device, holding its identifier, library version, details, an optional
 * configuration and an optional file list, as one JSON object, and parses such a string back.
 * toJson drives addJsonObject, which hands the nested objects to the DeviceDetails,
 * DeviceConfiguration and DeviceFile writers. parse walks the top-level keys and passes each
 * nested value to the matching parser. The configuration is keyed by device type: any of the three
 * type keys sends its value to DeviceConfiguration.parse together with the key itself.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.nio.charset.StandardCharsets

const val POI_DEVICE_IDENTIFIER_KEY = "poiDeviceIdentifier"
const val LIBRARY_VERSION_KEY = "libraryVersion"
const val DEVICE_DETAILS_KEY = "deviceDetails"
const val FILES_KEY = "files"
const val DEVICE_TYPE_RAM = "ram"
const val DEVICE_TYPE_RBA = "rba"
const val DEVICE_TYPE_UPP = "upp"

data class DeviceManifest(
    private val poiDeviceIdentifier: String,
    private val libraryVersion: String,
    private val deviceDetails: DeviceDetails,
    private val deviceConfiguration: DeviceConfiguration?,
    private val files: Iterable<DeviceFile>?
) : EventData {

    /**
     * Each call builds a fresh writer over a StringWriter. The buffer only holds a complete
     * document because addJsonObject closes the root object before the buffer is read.
     */
    override fun toJson():String {
        val sw = StringWriter()
        val jsonWriter = JsonWriter(sw)
        addJsonObject(jsonWriter)

        return sw.toString()
    }

    override fun addJsonObject(jsonWriter: JsonWriter) {
        jsonWriter.beginObject()
        jsonWriter.name(POI_DEVICE_IDENTIFIER_KEY).value(poiDeviceIdentifier)
        jsonWriter.name(LIBRARY_VERSION_KEY).value(libraryVersion)
        // The key is written here, because DeviceDetails.addJsonObject writes only the object
        // value.
        jsonWriter.name(DEVICE_DETAILS_KEY)
        deviceDetails.addJsonObject(jsonWriter)

        // No name is written here, so any key has to come from DeviceConfiguration.addJsonObject.
        // Nothing is added when the configuration is null.
        deviceConfiguration?.addJsonObject(jsonWriter)

        // A null files list leaves the key out entirely, while an empty list writes "files" with
        // an empty array.
        files?.let {
            jsonWriter.name(FILES_KEY)
            jsonWriter.beginArray()
            files.forEach { file -> file.addJsonObject(jsonWriter) }
            jsonWriter.endArray()
        }
        jsonWriter.endObject()
    }

    companion object {
        fun parse(json: String): DeviceManifest {
            // The string is encoded to UTF-8 bytes and decoded with the same charset, so non-ASCII
            // text comes through unchanged. use closes the reader even when parsing throws.
            JsonReader(InputStreamReader(ByteArrayInputStream(json.toByteArray(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)).use {
                it.beginObject()

                var poiDeviceIdentifier = ""
                var libraryVersion = ""
                var deviceDetails: DeviceDetails? = null
                var deviceConfiguration: DeviceConfiguration? = null
                var files: List<DeviceFile>? = null

                while (it.hasNext()) {
                    val type = it.nextName()
                    // Null values are consumed and ignored
                    if (it.peek() == JsonToken.NULL) {
                        it.nextNull()
                        continue
                    }
                    when (type) {
                        POI_DEVICE_IDENTIFIER_KEY -> it.nextString().also { value ->
                            poiDeviceIdentifier = value
                        }
                        LIBRARY_VERSION_KEY -> it.nextString().also { value ->
                            libraryVersion = value
                        }
                        DEVICE_DETAILS_KEY -> DeviceDetails.parse(it).also { value ->
                            deviceDetails = value
                        }
                        // The key itself names the configuration type, e.g. "rba", and is passed
                        // on so DeviceConfiguration.parse knows which kind it is reading. If more
                        // than one type key appears, the last one wins.
                        DEVICE_TYPE_RBA, DEVICE_TYPE_RAM, DEVICE_TYPE_UPP -> DeviceConfiguration.parse(
                            type,
                            it
                        ).also { value ->
                            deviceConfiguration = value
                        }
                        FILES_KEY -> DeviceFile.parseArray(it).also { value ->
                            files = value
                        }
                        else -> it.skipValue()
                    }
                }
                it.endObject()

                // Missing device details throw a plain Exception. The identifier and version
                // default to empty strings, and the configuration and files stay null when they
                // are absent.
                return DeviceManifest(
                    poiDeviceIdentifier,
                    libraryVersion,
                    deviceDetails ?: throw Exception("Must have device details"),
                    deviceConfiguration,
                    files
                )
            }
        }
    }
}
