/*
 * Extensions for reading a whole file as UTF-8 text, creating a directory or empty file only when
 * absent, and appending one line of text.
 */
package com.valrefen.fcc

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

fun File.readContents(): String {
    val stream: InputStream = FileInputStream(this)
    return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
}

fun File.mkdirIfNotExists(): File {
    if (!exists()) {
        // mkdir creates only the last path element, so a missing parent directory leaves nothing
        // created.
        mkdir()
    }
    return this
}

fun File.createNewFileIfNotExists(): File {
    if (!exists()) {
        createNewFile()
    }
    return this
}

fun File.appendToFile(string: String) {
    try {
        // FileWriter opens in append mode; on IOException the stack trace is printed and the call
        // returns normally.
        val writer = BufferedWriter(FileWriter(this, true))
        writer.append(string)
        writer.newLine()
        writer.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
