/*
 * Builds the JSON body for an ecosystem event from the required ids and timestamp, the inherited
 * optional fields and four settable extras, each written only when non-null. Because the extras
 * are declared outside the constructor, the data-class equals, hashCode and copy ignore them.
 */
package com.valrefen.network.ama.models.requests

import android.util.JsonWriter

import com.valrefen.network.ama.models.EventData
import com.valrefen.network.ama.models.KeyValue

import java.io.IOException
import java.io.StringWriter

private const val eventTypeIdJsonKey = "eventTypeId"
private const val registrationIdJsonKey = "registrationId"
private const val generateDateUtcJsonKey = "generateDateUtc"
private const val deviceIdentifierJsonKey = "deviceIdentifier"
private const val applicationDataJsonKey = "applicationData"
private const val machineDataJsonKey = "machineData"
private const val eventDataJsonKey = "eventData"

internal data class EcosystemEventRequest(
  val eventTypeId: Int,
  val registrationId: String,
  val generateDateUtc: String
) : EventRequest() {

  var deviceIdentifier: String? = null
  var applicationData: List<KeyValue>? = null
  var machineData: List<KeyValue>? = null
  var eventData: EventData? = null

  @Throws(IOException::class)
  override fun toJson(): String {
    val sw = StringWriter()

    JsonWriter(sw).apply {
      beginObject()
      name(eventTypeIdJsonKey).value(eventTypeId)
      name(registrationIdJsonKey).value(registrationId)
      name(generateDateUtcJsonKey).value(generateDateUtc)
      applicationName?.let { name(applicationNameJsonKey).value(it) }
      aggregateName?.let { name(aggregateNameJsonKey).value(it) }
      deviceIdentifier?.let { name(deviceIdentifierJsonKey).value(it) }
      // The key is written first, and the helper then writes the value at that position through
      // the same writer. Both steps must stay together, or the writer is left holding a name
      // without a value.
      applicationData?.let {
        name(applicationDataJsonKey)
        KeyValue.toJsonArray(this, it)
      }
      machineData?.let {
        name(machineDataJsonKey)
        KeyValue.toJsonArray(this, it)
      }
      // responseText is written between machineData and eventData, so the output key order does
      // not follow the order in which the properties are declared.
      responseText?.let { name(responseTextJsonKey).value(it) }
      eventData?.let {
        name(eventDataJsonKey)
        it.addJsonObject(this)
      }
      endObject()
    }

    return sw.toString()
  }
}
