/*
 * Models a command as JSON, with an identifier, a numeric type and optional request, response and
 * parameters objects. parse and parseList decode text through a UTF-8 JsonReader into readCommand,
 * which collects fields in any order and builds the Command at the end. toJson writes the same
 * keys back out. The keys are the names of the private Keys constants, so renaming a constant
 * changes the JSON format.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.nio.charset.StandardCharsets

data class Command(val commandIdentifier: String, val commandType: Int) {

    var request: DataPayload? = null
    var response: DataPayload? = null
    var commandParameters: CommandParameters? = null

    /**
     * Writes identifier and type first, then request, response and commandParameters each only
     * when non-null, so absent parts are left out rather than written as null.
     */
    fun toJson(): String {
        val stringWriter = StringWriter()

        val jsonWriter = JsonWriter(stringWriter).apply {
            beginObject()
            name(Keys.commandIdentifier.name).value(commandIdentifier)
            name(Keys.commandType.name).value(commandType)
            request?.addJsonObject(Keys.request.name, this)
            response?.addJsonObject(Keys.response.name, this)
            commandParameters?.addJsonObject(Keys.commandParameters.name, this)
            endObject()
        }

        return stringWriter.toString()
    }

    companion object {
        // Enum to clearly declare the different values that exist for a command payload
        private enum class Keys {
            commandIdentifier, commandType, request, response, commandParameters
        }

        fun parse(json: String): Command {
            // toByteArray encodes as UTF-8 by default, which matches the charset the reader
            // decodes with.
            val inputStream = ByteArrayInputStream(json.toByteArray())
            JsonReader(InputStreamReader(inputStream, StandardCharsets.UTF_8)).use { jsonReader ->
                return readCommand(jsonReader)
            }
        }

        /**
         * Expects a top-level JSON array whose elements are all command objects; an empty array
         * gives an empty list.
         */
        fun parseList(json: String): List<Command> {
            val inputStream = ByteArrayInputStream(json.toByteArray())
            JsonReader(InputStreamReader(inputStream, StandardCharsets.UTF_8)).use { jsonReader ->
                return readCommandsArray(jsonReader)
            }
        }

        private fun readCommandsArray(reader: JsonReader): List<Command> {
            val commandsList = arrayListOf<Command>()

            reader.beginArray()

            while (reader.hasNext()) {
                commandsList.add(readCommand(reader))
            }

            reader.endArray()

            return commandsList
        }

        private fun readCommand(reader: JsonReader): Command {
            // These defaults remain when a key is missing or holds JSON null, so a missing
            // identifier or type does not stop parsing.
            var commandId = ""
            var commandType = -1

            var requestPayload: DataPayload? = null
            var responsePayload: DataPayload? = null
            var commandParameters: CommandParameters? = null

            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // A null value is consumed and ignored for every key, which leaves the earlier
                // default in place.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                } else if (name == Keys.commandIdentifier.name) {
                    commandId = reader.nextString()
                } else if (name == Keys.commandType.name) {
                    commandType = reader.nextInt()
                } else if (name == Keys.request.name) {
                    requestPayload = DataPayload.parse(reader)
                } else if (name == Keys.response.name) {
                    responsePayload = DataPayload.parse(reader)
                } else if (name == Keys.commandParameters.name) {
                    // The type comes from whatever commandType has been read so far, so
                    // commandType must precede commandParameters in the object; otherwise -1 is
                    // passed to getCommandType.
                    commandParameters = CommandParameters.parse(
                        reader,
                        CommandType.getCommandType(commandType)
                    )
                } else {
                    // Unknown keys are skipped with their whole value, including nested objects or
                    // arrays.
                    reader.skipValue()
                }
            }
            reader.endObject()

            return Command(commandId, commandType).apply {
                request = requestPayload
                response = responsePayload
                this.commandParameters = commandParameters
            }
        }
    }
}
