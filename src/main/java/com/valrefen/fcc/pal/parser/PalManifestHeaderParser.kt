/*
 * Validates one key/value header line of a PAL manifest and stores the typed result in a map the
 * caller owns, calling parseHeaderLine once per line with the same map. Each known key stores a
 * Boolean, Int, String or SemanticVersion under that same key, except ENGINE, which is only
 * checked. A repeated key overwrites the earlier value. Bad values raise IllegalArgumentException,
 * while unknown keys are only logged.
 */
package com.valrefen.fcc.pal.parser

import com.valrefen.logger.Logger
import com.valrefen.poilib.SemanticVersion
import java.util.HashMap

object PalManifestHeaderParser {
    const val META_KEY_SCHEDULED = "SCHEDULED"
    const val META_KEY_TIMEOUT = "TIMEOUT"
    const val META_KEY_TYPE = "TYPE"
    const val META_KEY_NAME = "NAME"
    const val META_KEY_DESCRIPTION = "DESCRIPTION"
    const val META_KEY_VARIANT = "VARIANT"
    const val META_KEY_VERSION = "VERSION"
    const val META_KEY_PAL_ENGINE = "ENGINE"
    /**
     * Allows one or more ASCII letters, digits or underscores and nothing else, so "my_pkg2"
     * passes while "my-pkg" and the empty string fail.
     */
    private const val PACKAGE_NAME_REGEX = "^[0-9A-Za-z_]+$"
    /**
     * Highest ENGINE value accepted.
     */
    private const val ENGINE_VERSION = 4

    fun parseHeaderLine(
        manifestHeaderKey: String,
        manifestHeaderValue: String,
        manifestDictionary: HashMap<String, Any>,
        lineNumber: Int,
        logger: Logger?
    ) {
        when (manifestHeaderKey) {
            META_KEY_SCHEDULED ->
                when (manifestHeaderValue) {
                    "1" -> manifestDictionary[META_KEY_SCHEDULED] = true
                    "0" -> manifestDictionary[META_KEY_SCHEDULED] = false
                    else -> throw IllegalArgumentException("Invalid Scheduled value")
                }
            META_KEY_TIMEOUT ->
                try {
                    // toInt accepts negatives such as "-5" but rejects "1.5" or "30s", which are
                    // rethrown as IllegalArgumentException.
                    manifestDictionary[META_KEY_TIMEOUT] = manifestHeaderValue.toInt()
                } catch (e: NumberFormatException) {
                    throw IllegalArgumentException("Invalid timeout value")
                }

            META_KEY_NAME ->
                manifestDictionary[META_KEY_NAME] = parseManifestName(manifestHeaderValue)
            META_KEY_TYPE ->
                manifestDictionary[META_KEY_TYPE] = manifestHeaderValue
            META_KEY_DESCRIPTION ->
                manifestDictionary[META_KEY_DESCRIPTION] = manifestHeaderValue
            META_KEY_VARIANT ->
                manifestDictionary[META_KEY_VARIANT] = manifestHeaderValue
            META_KEY_VERSION -> {
                val version = SemanticVersion.parse(manifestHeaderValue, true)
                manifestDictionary[META_KEY_VERSION] = version
            }
            META_KEY_PAL_ENGINE ->
                try {
                    // "5" fails against 4, while "4" or any lower number, including negatives,
                    // passes; this exception is not a NumberFormatException, so it propagates
                    // unchanged.
                    val engineVersion = manifestHeaderValue.toInt()
                    if (engineVersion > ENGINE_VERSION) throw IllegalArgumentException("PAL Engine too old")
                } catch (e: NumberFormatException) {
                    throw IllegalArgumentException("Invalid engine value")
                }
            else ->
                if (logger != null) {
                    // Nothing is stored for unknown keys, and nothing is logged when logger is
                    // null.
                    logger.i("Line $lineNumber: Header field $manifestHeaderKey ('$manifestHeaderValue') is unknown")
                }
        }
    }

    fun parseManifestName(manifestName: String): String {
        if (PACKAGE_NAME_REGEX.toRegex().matches(manifestName)) {
            return manifestName
        } else {
            throw IllegalArgumentException("Invalid name")
        }
    }
}
