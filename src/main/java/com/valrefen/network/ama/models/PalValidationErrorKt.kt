/*
 * Writes a collection of validation errors as a JSON array into an open writer, as PalEventData
 * does for its validations field.
 */
package com.valrefen.network.ama.models

import android.util.JsonWriter

fun Iterable<PalValidationError>.addJsonObject(jsonWriter: JsonWriter) {
    jsonWriter.beginArray()
    this.forEach { e -> e.addJsonObject(jsonWriter) }
    jsonWriter.endArray()
}
