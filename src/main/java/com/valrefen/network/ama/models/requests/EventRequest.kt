/*
 * Base for event request bodies: each subclass writes its own JSON in toJson and may add the three
 * shared optional fields, using the keys below.
 */
package com.valrefen.network.ama.models.requests

import java.io.IOException

internal const val applicationNameJsonKey = "applicationName"
internal const val aggregateNameJsonKey = "aggregateName"
internal const val responseTextJsonKey = "responseText"

abstract class EventRequest {

  // optional fields
  var applicationName: String? = null
  var aggregateName: String? = null
  var responseText: String? = null

  @Throws(IOException::class)
  abstract fun toJson(): String
}
