/*
 * Lets event payloads serialize either to a standalone JSON string or into an already open writer.
 */
package com.valrefen.network.ama.models

import android.util.JsonWriter

interface EventData {
    fun toJson(): String
    fun addJsonObject(jsonWriter: JsonWriter)
}
