/*
 * A config backed by a raw file that can be parsed into T.
 */
package com.valrefen.fcc.config

import java.io.File

interface FileBasedFccConfig<T: Any>: FccConfig<T> {
    fun convert(file: File): T?

    fun updateFromFile(file: File): T?
}
