/*
 * Lazily reads an XML config of type T through the serializer and caches it in memory until save()
 * replaces it or clearCachedValues() drops it.
 */
package com.valrefen.fcc.config

import com.valrefen.logger.Logger

open class XmlConfig<T: Any>(
    private val atomicFileManager: AtomicConfigFileManager,
    private val serializer: XmlConfigSerializer,
    private val configType: FccConfigType,
    private val classType: Class<T>,
    private val logger: Logger
) : FccConfig<T> {
    protected var value: T? = null

    override fun get(): T? {
        // A null result is never cached, so a missing or unreadable file is read again on every
        // call.
        if (value != null) {
            return value
        }

        value = serializer.get(configType, classType)
        return value
    }

    override fun exists(): Boolean = atomicFileManager.exists(configType)

    @Throws(Exception::class)
    override fun save(value: T) {
        serializer.save(value, configType)
        this.value = value
        logger.d("${classType.simpleName} has been updated in FccConfigManager")
    }

    override fun clearCachedValues() {
        value = null
    }
}
