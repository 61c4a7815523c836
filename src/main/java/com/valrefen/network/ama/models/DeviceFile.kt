/*
 * Writes one file entry as a JSON object holding its name, archive file and checksum, and reads an
 * array of such objects back into a list. parseArray calls parse once per element, and each parse
 * call consumes exactly one object, which is what moves the array loop forward.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter

const val NAME_KEY = "name"
const val ARCHIVE_FILE_KEY = "archiveFile"
const val CHECKSUM_KEY = "checksum"

data class DeviceFile(
    private val filename: String,
    private val archiveFile: String?,
    private val checksum: String?
) {
    fun addJsonObject(jsonWriter: JsonWriter) {
        val rootObject = jsonWriter.beginObject()
        rootObject.name(NAME_KEY).value(filename)
        // A null archiveFile or checksum is written as a JSON null rather than being left out.
        // When read back, the null is skipped and the field comes out as an empty string.
        rootObject.name(ARCHIVE_FILE_KEY).value(archiveFile)
        rootObject.name(CHECKSUM_KEY).value(checksum)
        rootObject.endObject()
    }

    companion object {
        /**
         * Expects the reader at the start of an array, and an empty array yields an empty list.
         * The returned list keeps the element order of the array.
         */
        fun parseArray(jsonReader: JsonReader): List<DeviceFile> {
            val fileList = mutableListOf<DeviceFile>()
            jsonReader.beginArray()
            while (jsonReader.hasNext()) {
                fileList.add(parse(jsonReader))
            }
            jsonReader.endArray()
            return fileList
        }

        /**
         * Missing or null fields come out as empty strings, so a parsed entry never carries a null
         * archiveFile or checksum.
         */
        private fun parse(jsonReader: JsonReader): DeviceFile {
            jsonReader.beginObject()
            var filename = ""
            var archiveFile = ""
            var checksum = ""

            while (jsonReader.hasNext()) {
                val name = jsonReader.nextName()
                // Null values are consumed and ignored
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull()
                    continue
                }
                when (name) {
                    NAME_KEY -> jsonReader.nextString().also { filename = it }
                    ARCHIVE_FILE_KEY -> jsonReader.nextString().also { archiveFile = it }
                    CHECKSUM_KEY -> jsonReader.nextString().also { checksum = it }
                    else -> jsonReader.skipValue()
                }
            }
            jsonReader.endObject()

            return DeviceFile(filename, archiveFile, checksum)
        }
    }
}
