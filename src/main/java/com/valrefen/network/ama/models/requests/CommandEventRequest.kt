/*
 * Serializes a command event into one flat JSON object. The three constructor fields are always
 * written, then the inherited optional fields only when they are set.
 */
package com.valrefen.network.ama.models.requests

import android.util.JsonWriter

import java.io.IOException
import java.io.StringWriter

private const val eventTypeIdJsonKey = "eventTypeId"
private const val registrationIdJsonKey = "registrationId"
private const val generateDateUtcJsonKey = "generateDateUtc"

internal data class CommandEventRequest(
  val eventTypeId: Int,
  val registrationId: String,
  val generateDateUtc: String
) : EventRequest() {

  @Throws(IOException::class)
  override fun toJson(): String {
    val sw = StringWriter()

    // Null optional values are left out rather than written as JSON null. For example, with
    // aggregateName unset the output has no aggregateName key at all.
    JsonWriter(sw).apply {
      beginObject()
      name(eventTypeIdJsonKey).value(eventTypeId)
      name(registrationIdJsonKey).value(registrationId)
      name(generateDateUtcJsonKey).value(generateDateUtc)
      applicationName?.let { name(applicationNameJsonKey).value(it) }
      aggregateName?.let { name(aggregateNameJsonKey).value(it) }
      responseText?.let { name(responseTextJsonKey).value(it) }
      endObject()
    }

    return sw.toString()
  }
}
