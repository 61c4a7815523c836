/*
 * Loads the bin map config by parsing text with BinMapParser. get tries the cached value first,
 * then the stored file bytes, then the bundled raw default resource, and caches whatever it
 * parses. Because a default always exists, exists reports true.
 */
package com.valrefen.fcc.config

import com.valrefen.binmap.BinMap
import com.valrefen.binmap.BinMapParser
import com.valrefen.logger.Logger
import java.io.File
import java.nio.charset.Charset

internal class BinMapConfig(
        private val atomicFileManager: AtomicConfigFileManager,
        private val log: Logger
    ) : AbstractFileBasedFccConfigImpl<BinMap>(
        atomicFileManager,
        FccConfigType.BIN_DATA,
        BinMap::class.java.simpleName, log
    ) {

    /**
     * Called from within synchronized(configType) in updateFromFile of AbstractFileBasedFccConfigImpl.
     */
    override fun convert(file: File): BinMap? = try {
        BinMapParser.parse(
            file.readText(Charset.defaultCharset()))
            .also { log.d("Parsed BinMap config from file.") }
    } catch (e: Exception) {
        // Returning null makes updateFromFile stop before moving the file, so the current config
        // stays active.
        log.w("Failed to parse BinMap config from file. Will not update.", e)
        null
    }

    /**
     * Get current value.
     */
    override fun get(): BinMap = value ?: atomicFileManager
        .getBytes(configType)
        ?.let {
            try {
                BinMapParser.parse(String(it, Charset.defaultCharset())).apply {
                    value = this
                }
            } catch (e: Exception) {
                // A stored file that will not parse is left on disk, and this call falls through
                // to the default.
                log.e("Failed to parse cached BinMap file. Reverting to default.", e); null
            }
        } ?: getDefaultBinMap().apply { value = this }

    /**
     * Requires BIN_DATA to have a default resource id; a null id throws here.
     */
    private fun getDefaultBinMap() = BinMapParser.parse(
        atomicFileManager.context.resources.openRawResource(configType.defaultResourceId!!)
            .readBytes()
            .let {
                String(it, Charset.defaultCharset())
            })

    /**
     * Setting exists to always return true because we always have a default
     */
    override fun exists(): Boolean = true
}
