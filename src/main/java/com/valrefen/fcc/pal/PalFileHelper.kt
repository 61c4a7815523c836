package com.valrefen.fcc.pal

import android.content.Context
import android.net.Uri

import com.valrefen.logger.Logger

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Contains utility functions to help read and manage PAL files from the device/terminal file system.
 * @see PalManifest
 * @see PalProfile
 */
object PalFileHelper {
    /**
     * Select the correct method to extract the input stream for the zipped PAL package from the source and unpack the contents.
     * @return A list of the packaged files, each with a function that returns the file input stream
     */
    fun getFiles(palManifestFile: Uri, context: Context, logger: Logger?): List<PalFile> {
        // A plain path that exists on disk is opened directly; otherwise the URI is resolved by
        // its scheme.
        val file = File(palManifestFile.path)
        return if (file.exists())
            unZip(file, logger)
        else
            unZip({ getFileStream(context, palManifestFile) }, logger)
    }

    /** Pulls file input streams from a zipped local file. */
    private fun unZip(file: File, logger: Logger?): List<PalFile> {
        val zipFile = try {
            ZipFile(file)
        } catch (ex: ZipException) {
            // A file that is not a valid ZIP gives an empty list; other I/O errors still
            // propagate.
            return emptyList()
        }
        val output = ArrayList<PalFile>()
        for (entry in zipFile.entries()) {
            // Backslashes become forward slashes so names line up whichever separator the archive
            // used.
            val fileName = entry.name.replace('\\', '/') // Remove backslash for Windows
            logger?.d("PAL unzipping file $fileName.")
            if (!entry.isDirectory)
                // Entry streams read from zipFile, which stays open as long as these lambdas can
                // still be called.
                output.add(PalFile(fileName, entry.size) { zipFile.getInputStream(entry) })
        }
        return output
    }

    /** Pulls file input streams from a zipped input source. */
    private fun unZip(getInputStream: () -> InputStream, logger: Logger?): List<PalFile> {
        val output = ArrayList<PalFile>()
        val stream = ZipInputStream(getInputStream())
        var entry = stream.nextEntry
        while (entry != null) {
            val fileName = entry.name.replace('\\', '/') // Remove backslash for Windows
            logger?.d("PAL unzipping file $fileName.")
            if (!entry.isDirectory) {
                // The raw name is kept for the lookup because getEntryInputStream matches it
                // against unnormalized entry names.
                val entryName = entry.name
                // Each call reopens the source and scans from the start, so opening every entry
                // costs one pass over the archive per entry.
                output.add(PalFile(fileName, entry.size) { getEntryInputStream(getInputStream(), entryName) })
            }
            entry = stream.nextEntry
        }
        return output
    }

    /**
     * Entry streams here come from rereading the source, so getInputStream must hand back a fresh
     * stream on every call.
     */
    fun unZipPalPkg(getInputStream: () -> InputStream, logger: Logger?): List<PalFile>{
        return unZip(getInputStream, logger)
    }

    /**
     * Walk the zipped InputStream to find the target file.
     * @param stream The InputStream of the downloaded ZIP package.
     * @param entryName The name of the target entry.
     * @return An InputStream for the target entry.
     */
    private fun getEntryInputStream(stream: InputStream, entryName: String): InputStream {
        val zipStream = ZipInputStream(stream)
        var entry = zipStream.nextEntry
        while (entry != null) {
            // The returned ZipInputStream is now positioned at this entry's data and reads only
            // that entry.
            if (entry.name == entryName) return zipStream // Switch streams
            entry = zipStream.nextEntry
        }
        throw FileNotFoundException("Could not find file $entryName in ZIP input.")
    }

    /**
     * Delete the specified file directory.
     * @param context A reference to the application context.
     * @param directoryName The name of the file directory.
     */
    fun deleteDirectory(context: Context, directoryName: String) {
        val palDirectory = File(context.filesDir, directoryName)
        if (palDirectory.isDirectory)
            palDirectory.deleteRecursively()
    }

    /** Get an input stream from the URI provided using the ContentProvider when applicable. */
    private fun getFileStream(context: Context, uri: Uri): InputStream {
        if (uri.scheme == "content") {
            return context.contentResolver.openInputStream(uri) ?: throw IOException("Failed to open file stream: ${uri.path}")
        } else if (uri.scheme == "file") {
            try {
                val javaUri = URI(uri.toString())
                val file = File(javaUri)
                return FileInputStream(file)
            } catch (ex: Exception) {
                throw IOException("Failed to open file stream: ${uri.path}", ex)
            }
        } else {
            throw IOException("URI Scheme is not supported.  Please use content or file scheme: ${uri.path}")
        }
    }

    class PalFile(val fileName: String, val fileSize: Long, val getInputStream: () -> InputStream) {
        /**
         * The hash is computed on first access by reading the whole entry once; the cached value
         * is not thread safe.
         */
        val hash: String by lazy(LazyThreadSafetyMode.NONE) {
            getInputStream().use { it.sha256() }
        }
    }
}
