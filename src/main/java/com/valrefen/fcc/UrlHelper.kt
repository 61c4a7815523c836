package com.valrefen.fcc

import java.net.URL

/**
 * Host URLs are joined with relative paths, so they must end in '/'.
 */
object UrlHelper {
    fun ensureTrailingSlash(url: String): URL = URL(if (url.endsWith("/")) url else "$url/")

    fun ensureTrailingSlash(url: URL): URL = ensureTrailingSlash(url.toString())
}
