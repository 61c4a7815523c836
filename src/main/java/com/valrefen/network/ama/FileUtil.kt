/*
 * File helpers for reading all text, creating a directory and writing a string.
 */
package com.valrefen.network.ama

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException

fun File.readContents(): String {
    FileInputStream(this).bufferedReader().use {
        return it.readText()
    }
}

fun File.mkdirIfNotExists() = apply { if (!exists()) mkdir() }

/**
 * createNewFile leaves an existing file untouched; apply returns the File.
 */
fun File.overwrite() = apply { createNewFile() }

fun File.writeToFile(string: String) {
    try {
        // Passing false truncates the file; IOExceptions are printed, not rethrown.
        val writer = BufferedWriter(FileWriter(this, false))
        writer.write(string)

        writer.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
