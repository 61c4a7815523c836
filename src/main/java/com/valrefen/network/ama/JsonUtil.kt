/*
 * Builds JSON into a String, with helpers that wrap a lambda in array or object brackets.
 */
package com.valrefen.network.ama

import android.util.JsonWriter
import java.io.StringWriter

fun withJsonWriter(action: (JsonWriter) -> Unit): String {
    val out = StringWriter()

    action(JsonWriter(out))

    return out.toString()
}

/**
 * The action writes only the elements; the brackets are added here.
 */
fun JsonWriter.array(action: (JsonWriter) -> Unit) {
    beginArray()
    action(this)
    endArray()
}

fun JsonWriter.obj(action: (JsonWriter) -> Unit) {
    beginObject()
    action(this)
    endObject()
}
