/*
 * Parses version records from a streaming Android JsonReader into immutable VersionData values
 * whose fields are all nullable strings. The list reader walks a JSON array and hands each element
 * to the object reader, which consumes exactly one object. Inside an object, keys are matched
 * against the names of the private Keys enum. Absent keys, keys whose value is JSON null and
 * unrecognised keys all leave the field null or skip the value, so a partial record still parses.
 */
package com.valrefen.rua.data

import android.util.JsonReader
import android.util.JsonToken

data class VersionData(
    val compatibility_matrix: String?,
    val customer_id: String?,
    val day: String?,
    val depend_ver: String?,
    val file_level: String?,
    val file_sn: String?,
    val file_type: String?,
    val maintainer_id: String?,
    val month: String?,
    val platform: String?,
    val subplatform: String?,
    val verflag: String?,
    val version: String?,
    val year: String?
) {

    companion object {

        /**
         * Constant names double as JSON keys through .name, so renaming a constant changes which
         * key is recognised.
         */
        private enum class Keys {
            compatibility_matrix, customer_id, day, depend_ver,
            file_level, file_sn, file_type, maintainer_id, month,
            platform, subplatform, verflag, version, year
        }

        /**
         * The reader must sit just before a JSON array whose elements are all objects; an empty
         * array yields an empty list.
         */
        fun readVersionDataList(reader: JsonReader): List<VersionData> {

            val list = mutableListOf<VersionData>()

            reader.beginArray()

            while (reader.hasNext()) {

                list.add(readVersionData(reader))

            }

            reader.endArray()

            return list
        }

        /**
         * The reader must sit just before a JSON object; a repeated key overwrites the earlier
         * value, so the last one wins.
         */
        fun readVersionData(reader: JsonReader): VersionData {
            
            reader.beginObject()
            
            var compatibility_matrix: String? = null
            var customer_id: String? = null
            var day: String? = null
            var depend_ver: String? = null
            var file_level: String? = null
            var file_sn: String? = null
            var file_type: String? = null
            var maintainer_id: String? = null
            var month: String? = null
            var platform: String? = null
            var subplatform: String? = null
            var verflag: String? = null
            var version: String? = null
            var year: String? = null

            while (reader.hasNext()) {

                val name = reader.nextName()

                // Checking for null first is required because nextString throws on a NULL token;
                // consuming it with nextNull leaves the field at its null default.
                if (reader.peek() == JsonToken.NULL) {

                    reader.nextNull()

                    continue

                }

                when (name) {

                    Keys.compatibility_matrix.name -> {

                        // nextString also accepts a JSON number and returns its text, but a
                        // boolean, array or object value here makes the reader throw.
                        compatibility_matrix = reader.nextString()

                    }

                    Keys.customer_id.name -> {

                        customer_id = reader.nextString()

                    }

                    Keys.day.name -> {

                        day = reader.nextString()

                    }

                    Keys.depend_ver.name -> {

                        depend_ver = reader.nextString()

                    }

                    Keys.file_level.name -> {

                        file_level = reader.nextString()

                    }

                    Keys.file_sn.name -> {

                        file_sn = reader.nextString()

                    }

                    Keys.file_type.name -> {

                        file_type = reader.nextString()

                    }

                    Keys.maintainer_id.name -> {

                        maintainer_id = reader.nextString()

                    }

                    Keys.month.name -> {

                        month = reader.nextString()

                    }

                    Keys.platform.name -> {

                        platform = reader.nextString()

                    }

                    Keys.subplatform.name -> {

                        subplatform = reader.nextString()

                    }

                    Keys.verflag.name -> {

                        verflag = reader.nextString()

                    }

                    Keys.version.name -> {

                        version = reader.nextString()

                    }

                    Keys.year.name -> {

                        year = reader.nextString()

                    }

                    else -> reader.skipValue()
                }
            }
            
            // Closing the object moves the reader past it, so the array loop's next hasNext check
            // sees the following element.
            reader.endObject()
            
            // Arguments are positional and must stay in the constructor's declared order, since
            // every field is a String? and a swap would compile silently.
            return VersionData(
                compatibility_matrix, customer_id, day, depend_ver,
                file_level, file_sn, file_type, maintainer_id, month,
                platform, subplatform, verflag, version, year
            )

        }
    }
}
