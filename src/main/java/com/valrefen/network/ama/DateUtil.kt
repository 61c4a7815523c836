/*
 * Formats a Date as an ISO-8601 timestamp in UTC with milliseconds, using one shared formatter.
 */
package com.valrefen.network.ama

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val UTC_FORMATTER = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
private val UTC = TimeZone.getTimeZone("UTC")

fun Date.formatUtc(): String {
    UTC_FORMATTER.timeZone = UTC
    return UTC_FORMATTER.format(this)
}
