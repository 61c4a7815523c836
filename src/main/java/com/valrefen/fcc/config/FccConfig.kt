package com.valrefen.fcc.config

/**
 * Abstracts away management of a configuration object and retrieval of its value.
 */
interface FccConfig<T> {
    /**
     * Whether the associated file exists or values have been set.
     */
    fun exists(): Boolean

    /**
     * Get current value.
     */
    fun get(): T?

    /**
     * Clears any cached values, does NOT clear from disk
     */
    fun clearCachedValues()

    /**
     * Synchronously save this type.
     */
    fun save(value: T)
}
