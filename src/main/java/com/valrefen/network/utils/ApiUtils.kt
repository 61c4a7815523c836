package com.valrefen.network.utils

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern

// Common JSON variables
internal const val POST                             = "POST"
internal const val PUT                              = "PUT"
internal const val GET                              = "GET"
internal const val CONTENT_TYPE_HEADER              = "Content-Type"
internal const val AUTHORIZATION_HEADER             = "Authorization"
internal const val USER_AGENT_HEADER                = "User-Agent"
internal const val ACCEPT_HEADER                    = "Accept"
internal const val BASIC                            = "Basic"
internal const val APPLICATION_JSON                 = "application/json"
internal const val SENSITIVE_DATA                   = "[URL parameters hidden]"

// Regular expression to redact unsafe URL parameters
// Matches "https://" or "http://" followed by any characters other than ; or ?
// up to the last / before them, and then 1+ characters that are not ; or ? (group 1),
// followed by any 0+ characters other than "
// Captures "https://example.com/foo" in "https://example.com/foo;abc123?abc=123"
private val PAYLOAD_SANITIZE_REGEX = Pattern.compile("(https?://[^;?]*/[^;?]+)[^\"]*")

const val TIMEOUT_MS = 35000

fun String.sanitize(): String {
    val matcher = PAYLOAD_SANITIZE_REGEX.matcher(this)
    if (matcher.find()) {
        // Capture and re-add the non-sensitive portion of the matched content
        return matcher.replaceAll("$1$SENSITIVE_DATA")
    }

    return this
}

fun URL.sanitize() = this.toString().sanitize()

/**
 * The connection is always disconnected after the block, even if it throws, and the block's result
 * is returned.
 */
fun <T> HttpURLConnection.runWithDisconnect(block: HttpURLConnection.() -> T): T =
    try {
        block(this)
    } finally {
        disconnect()
    }

/**
 * Connect and read timeouts both default to TIMEOUT_MS, which is 35 seconds.
 */
fun urlConnection(url: URL, timeoutMs: Int = TIMEOUT_MS): HttpURLConnection {
    return (url.openConnection() as HttpURLConnection).also { conn ->
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
    }
}

internal fun URL.urlConnectionBase(
    path: String,
    queries: List<Pair<String, String>>? = null,
    timeoutMs: Int = TIMEOUT_MS
): HttpURLConnection {
    return (appendPathToUrl(this, path, queries).openConnection() as HttpURLConnection).also { conn ->
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
    }
}

internal fun appendPathToUrl(
    url: URL,
    path: String,
    queries: List<Pair<String, String>>?
): URL {
    // The path is appended to the base URL's existing path, so a base path "/api" plus "/v1" gives
    // "/api/v1". The query from toQueryString is already form encoded, so it is appended as is.
    val base = URI(
        url.protocol,
        url.userInfo,
        url.host,
        url.port,
        "${url.path}$path",
        null,
        null
    )
    val fragment = url.ref?.let { "#" + URI(null, null, null, -1, null, null, it).rawFragment } ?: ""
    return URI("$base?${queries.toQueryString()}$fragment").toURL()
}

internal fun List<Pair<String, String>>?.toQueryString(): String {
    if (this == null) return ""
    return buildString {
        val collection = this@toQueryString
        for ((index, entry) in collection.withIndex()) {
            append(entry.first.urlEncode())
            append('=')
            append(entry.second.urlEncode())
            // Separators go only between pairs, so [("a","1"),("b","2")] yields "a=1&b=2". A null
            // list yields "", and an empty list also yields "".
            append(if (index < collection.size - 1) '&' else "")
        }
    }
}

internal fun String.urlEncode() = URLEncoder.encode(this, "UTF-8")

/**
 * Reads the file in chunks into the given buffer.
 *
 * Each element of the returned sequence is the number of bytes read into
 * [buffer] by one read. The stream is closed once the end of the file is reached.
 *
 * @param buffer The buffer the file contents are read into
 */
fun File.withBuffer(
    buffer: ByteArray
): Sequence<Int> {
    val input = FileInputStream(this).buffered()
    // The sequence reuses one buffer, so each element is only valid until the next one is pulled.
    // The stream is closed only when the end is reached; stopping early leaves it open.
    return generateSequence {
        val read = input.read(buffer)
        if (read >= 0) {
            read
        } else {
            input.close()
            null
        }
    }
}
