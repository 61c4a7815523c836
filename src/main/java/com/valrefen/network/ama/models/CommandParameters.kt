/*
 * Holds the optional settings of a command and converts them to and from JSON. The raw flags
 * string is decoded by a different flag set depending on commandType, and only the getter that
 * matches that type returns a value. parse reads fields in any order into locals and builds the
 * instance at the end. toJson and addJsonObject write the same keys, the first as a standalone
 * object and the second nested under a name in a caller's writer.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.StringWriter

/*
 * Command parameters whose flags are interpreted based on the command type.
 *
 * This needs to be custom deserialized since deserialization needs to be based on the command type.
 */
class CommandParameters(val commandType: CommandType) {

    // Optional
    var criticalFlags: String? = null
    /**
     * Raw flag text, interpreted through MiddlewareLogFlags or DeviceConfigFlags according to
     * commandType.
     */
    var flags: String? = null

    // Optional
    var targets: List<String>? = null
    var startDate: String? = null
    var endDate: String? = null
    var wildcards: List<String>? = null

    /**
     * Returns null for any type other than GetMiddlewareLogFiles, so a null result tells the
     * caller these flags do not apply.
     */
    fun getMiddlewareLogFlags(): Set<MiddlewareLogFlags>? {
        return if (commandType == CommandType.GetMiddlewareLogFiles) {
            MiddlewareLogFlags.getMiddlewareLogFlags(flags)
        } else {
            null
        }
    }

    fun getDeviceConfigLogFlags(): Set<DeviceConfigFlags>? {
        return if (commandType == CommandType.GetDeviceConfigs) {
            DeviceConfigFlags.getDeviceConfigFlags(flags)
        } else {
            null
        }
    }

    /**
     * criticalFlags, startDate and endDate are written even when null, while flags appears only
     * when one of the typed getters returns a set. Since commandType can match at most one of
     * them, the flags key is written at most once. The raw flags string is re-encoded through
     * toJsonString rather than copied.
     */
    fun toJson(): String {
        val stringWriter = StringWriter()
        val jsonWriter = JsonWriter(stringWriter).apply {
            beginObject()
            name(Keys.criticalFlags.name).value(criticalFlags)
            getDeviceConfigLogFlags()?.let {
                name(Keys.flags.name).value(DeviceConfigFlags.toJsonString(it))
            }
            getMiddlewareLogFlags()?.let {
                name(Keys.flags.name).value(MiddlewareLogFlags.toJsonString(it))
            }

            name(Keys.startDate.name).value(startDate)
            name(Keys.endDate.name).value(endDate)
            // Lists are left out when null but written as empty arrays when empty.
            wildcards?.let { addJsonStringArray(it, Keys.wildcards.name, this) }
            targets?.let { addJsonStringArray(it, Keys.targets.name, this) }
            endObject()
        }

        return stringWriter.toString()
    }

    private fun addJsonStringArray(stringList: List<String>, name: String, writer: JsonWriter) {
        writer.name(name)
        writer.beginArray()
        stringList.forEach { writer.value(it) }
        writer.endArray()
    }

    /**
     * Writes the same content as toJson, but as the value of name inside an object that the caller
     * has already begun and will close.
     */
    fun addJsonObject(name: String, jsonWriter: JsonWriter) {
        jsonWriter.name(name)
        // beginObject returns the same writer, so the apply block writes into jsonWriter.
        jsonWriter.beginObject().apply {
            name(Keys.criticalFlags.name).value(criticalFlags)
            getDeviceConfigLogFlags()?.let {
                name(Keys.flags.name).value(DeviceConfigFlags.toJsonString(it))
            }
            getMiddlewareLogFlags()?.let {
                name(Keys.flags.name).value(MiddlewareLogFlags.toJsonString(it))
            }

            name(Keys.startDate.name).value(startDate)
            name(Keys.endDate.name).value(endDate)
            wildcards?.let { addJsonStringArray(it, Keys.wildcards.name, jsonWriter) }
            targets?.let { addJsonStringArray(it, Keys.targets.name, jsonWriter) }
            endObject()
        }
    }

    companion object {

        // Enum to clearly declare the different values that exist for command parameters
        private enum class Keys {
            criticalFlags, flags, targets, startDate, endDate, wildcards
        }

        @JvmStatic
        fun parse(jsonReader: JsonReader, commandType: CommandType): CommandParameters {
            var criticalFlags: String? = null
            var flags: String? = null
            // Lists start empty, so a parsed instance has non-null targets and wildcards even when
            // the keys are absent, and toJson then writes them as empty arrays.
            var targets = listOf<String>()
            var startDate: String? = null
            var endDate: String? = null
            var wildcards = listOf<String>()

            jsonReader.beginObject()
            while (jsonReader.hasNext()) {
                val name = jsonReader.nextName()
                when {
                    // A null value is consumed and leaves the default for that key.
                    jsonReader.peek() == JsonToken.NULL -> {
                        jsonReader.nextNull()
                    }
                    name == Keys.criticalFlags.name -> {
                        criticalFlags = jsonReader.nextString()
                    }
                    name == Keys.flags.name -> {
                        flags = jsonReader.nextString()
                    }
                    name == Keys.targets.name -> {
                        targets = parseStringList(jsonReader)
                    }
                    name == Keys.startDate.name -> {
                        startDate = jsonReader.nextString()
                    }
                    name == Keys.endDate.name -> {
                        endDate = jsonReader.nextString()
                    }
                    name == Keys.wildcards.name -> {
                        wildcards = parseStringList(jsonReader)
                    }
                    else -> {
                        // Unknown keys are skipped with their whole value.
                        jsonReader.skipValue()
                    }
                }
            }
            jsonReader.endObject()

            return CommandParameters(commandType).apply {
                this.criticalFlags = criticalFlags
                this.flags = flags
                this.targets = targets
                this.startDate = startDate
                this.endDate = endDate
                this.wildcards = wildcards
            }
        }

        /**
         * Reads an array of strings; an empty array yields an empty list.
         */
        private fun parseStringList(jsonReader: JsonReader): List<String> {
            val stringList = arrayListOf<String>()
            jsonReader.beginArray()
            while (jsonReader.hasNext()) {
                stringList.add(jsonReader.nextString())
            }
            jsonReader.endArray()

            return stringList
        }
    }
}
