/*
 * A one-method callback that acts on a file and may throw.
 */
package com.valrefen.fcc.config

import java.io.File

fun interface FileOp {
    @Throws(Exception::class)
    fun execute(file: File)
}
