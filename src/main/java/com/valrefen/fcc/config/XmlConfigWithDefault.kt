/*
 * Wraps XmlConfig so that get() never returns null: when nothing can be read, it generates a
 * default and caches it.
 */
package com.valrefen.fcc.config

import com.valrefen.logger.Logger

class XmlConfigWithDefault<T: Any>(
    fileManager: AtomicConfigFileManager,
    serializer: XmlConfigSerializer,
    configType: FccConfigType,
    classType: Class<T>,
    logger: Logger,
    private val generateDefault: () -> T
) : XmlConfig<T>(fileManager, serializer, configType, classType, logger) {
    override fun get(): T {
        var currentConfig = super.get()

        if (currentConfig != null) {
            return currentConfig
        }

        currentConfig = generateDefault()
        // The default is cached but not saved, so exists() stays false and clearing the cache
        // makes the next get() generate a default again.
        value = currentConfig

        return currentConfig
    }
}
