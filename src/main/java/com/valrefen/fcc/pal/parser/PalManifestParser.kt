package com.valrefen.fcc.pal.parser

import android.content.Context
import android.net.Uri
import com.valrefen.fcc.DriverMap
import com.valrefen.fcc.pal.PalFileHelper
import com.valrefen.fcc.pal.PalFileHelper.PalFile
import com.valrefen.fcc.pal.PalManifest
import com.valrefen.fcc.pal.PalProfile
import com.valrefen.fcc.pal.engine.PalCommand
import com.valrefen.fcc.pal.engine.PalCommandActivationMethod
import com.valrefen.fcc.pal.engine.PalEngineState
import com.valrefen.fcc.pal.engine.PalManifestResult
import com.valrefen.fcc.pal.engine.PalUpdateOperationFailedException
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.SemanticVersion
import com.valrefen.poilib.properties.PoiDeviceProperties
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale
import java.util.UUID

object PalManifestParser {
    private const val VERIFY_DAT_FILENAME = "verify.dat"
    private const val MANIFEST_FILENAME = "manifest.dat"

    @Throws(IOException::class)
    fun parseManifestZip(
        id: UUID,
        driver: PoiDeviceDriver,
        manifestUri: Uri,
        properties: PoiDeviceProperties,
        context: Context,
        logger: Logger
    ): PalEngineState {
        val replaceWith = buildStringReplacements(properties)

        val files = PalFileHelper.getFiles(manifestUri, context, logger)
        val manifests: MutableList<PalManifest> = mutableListOf()
        val results: MutableList<PalManifestResult> = mutableListOf()

        // Find the profile file
        val profileFile = getProfile(files, replaceWith)

        // If there is no profile, then the pack file contains just one manifest
        if (profileFile == null) {
            try {
                // This path is taken only when no profile file is found; the whole package is then
                // parsed as one manifest.
                manifests.add(buildManifest(context, files, manifestUri, logger))
            } catch (e: Exception) {
                val ex = PalUpdateOperationFailedException("The manifest [Unknown] could not be installed.", e)
                logger.e(ex.message ?: "", e)
                // The placeholder name and version 0.0.0 let the failure be reported without any
                // data from the manifest itself.
                results.add(PalManifestResult(PalManifest("[Unknown]", SemanticVersion.parse("0.0.0")!!, manifestUri, null), false, null, ex))
            }
            val profile = PalProfile(manifestUri, manifests)
            val engineState = PalEngineState(
                id,
                profile,
                0,
                0,
                PalCommandActivationMethod.NONE,
                driver
            )
            for (manifestResult in results) {
                engineState.manifestProgress.add(manifestResult)
            }
            return engineState
        }


        val manifestFiles = filterFiles(files, profileFile)

        // Each non-blank line of the profile names one manifest, and the lines are processed in
        // order. Lines are not trimmed before use, so surrounding spaces stay part of the name.
        val lines = profileFile.getInputStream().bufferedReader().readLines().filter { it.trim().isNotEmpty() }
        for (manifestName in lines) {
            // One failing manifest does not stop the others. It is recorded as a failed result
            // with version 0.0.0 and an exception, and only the manifests that succeed go into the
            // profile.
            try {
                manifests.add(buildManifest(context, manifestName, properties, manifestFiles, manifestUri, logger))
            } catch (e: Exception) {
                val ex = PalUpdateOperationFailedException("The manifest $manifestName could not be installed.", e)
                logger.e(ex.message ?: "", e)
                results.add(PalManifestResult(PalManifest(manifestName, SemanticVersion.parse("0.0.0")!!, manifestUri, null), false, null, ex))
            }
        }

        val profile = PalProfile(manifestUri, manifests)
        val engineState = PalEngineState(
            id,
            profile,
            0,
            0,
            PalCommandActivationMethod.NONE,
            driver
        )
        for (manifestResult in results) {
            engineState.manifestProgress.add(manifestResult)
        }
        return engineState
    }

    @Throws(PalUpdateOperationFailedException::class, IOException::class)
    private fun buildManifest(
        context: Context,
        manifestName: String,
        properties: PoiDeviceProperties,
        manifestFiles: List<PalFile>,
        manifestUri: Uri,
        logger: Logger
    ): PalManifest {
        val files: List<PalFile> = getManifestFiles(manifestName, properties, manifestFiles, logger)
        return buildManifest(context, files, manifestUri, logger)
    }

    /**
     * Build a PalManifest object from a group of files that contain the manifest & support files.
     * @param manifestFiles The list of files that contain the manifest & support files.
     * @return A PalManifest object.
     * @throws FileNotFoundException If the manifest.dat file is not found.
     * @see PalManifestParser.getManifestFiles
     */
    @Throws(PalUpdateOperationFailedException::class, FileNotFoundException::class)
    fun buildManifest(
        context: Context,
        manifestFiles: List<PalFile>,
        manifestUri: Uri,
        logger: Logger?
    ): PalManifest {
        val manifestDatFiles: ManifestDatFiles = findManifestFiles(manifestFiles)
        val allFilesMinusManifest = filterFiles(manifestFiles, manifestDatFiles.manifest)
        val lines = manifestDatFiles.manifest.getInputStream().bufferedReader().readLines()
        val manifest = parseManifestFile(
            context,
            lines,
            allFilesMinusManifest,
            manifestUri,
            manifestDatFiles.manifest.hash
        )
        if (manifestDatFiles.verifyDat != null) {
            val verifyDatLines = manifestDatFiles.verifyDat
                .getInputStream()
                .bufferedReader()
                .readLines()
            PalVerifyDatParser.parse(verifyDatLines, manifest, logger)
        }
        return manifest
    }


    /**
     * Get the files in the same root directory as the given file, excluding that file, with the root removed from their names.
     * @param files The list of files.
     * @param manifest The file whose root directory is used.
     * @return The files below that root directory.
     */
    private fun filterFiles(files: List<PalFile>, manifest: PalFile): List<PalFile> {
        // When the file sits at the top level, the root is "" and every other file matches.
        val rootDirectory = getRoot(manifest)

        val manifestFiles =
            files
                .filter {
                    // find all files in the same root directory as the manifest file but not the manifest file itself.
                    it.fileName.startsWith(rootDirectory, true) && it != manifest
                }

        // The root prefix is dropped from each name, so "pkg/a/file.bin" with root "pkg/a/"
        // becomes "file.bin". This lets manifest commands refer to files relative to the
        // manifest's directory.
        return manifestFiles.map { PalFile(it.fileName.drop(rootDirectory.length), it.fileSize, it.getInputStream) }
    }

    /**
     * Get the profile file from the list of files.
     * @param files The list of files.
     * @param replaceWith The dictionary to use to convert the profile names.
     * @return The profile file.
     */
    private fun getProfile(files: List<PalFile>, replaceWith: HashMap<String, String>): PalFile? {
        // driver specific profile first, then the generic one
        val convertedProfiles = dictionaryReplace(listOf("profile-{driver}.dat", "profile.dat"), replaceWith)
        // The driver-specific profile is tried before the generic one. More than one match for the
        // same name is an error rather than a pick.
        for (filename in convertedProfiles) {
            val profile =
                files.filter {
                    // Only the last path segment is compared, ignoring case, so a profile file is
                    // found in any directory.
                    getFilenameFromPath(it.fileName).equals(filename, true)
                }

            when {
                profile.size > 1 -> throw IllegalArgumentException("Multiple matching profiles files were found. Please confirm the package format and contents.")
                profile.size == 1 -> return profile.first()
            }
        }
        return null
    }

    /**
     * Given a list of all files in a profile and a filename, find the manifest file within it and return a list of all files
     * @param filename Name of a manifest within the profile
     * @param files List of all files in the profile
     * @return List of all files that comprise the manifest
     */
    @Throws(IOException::class)
    private fun getManifestFiles(
        filename: String,
        properties: PoiDeviceProperties,
        files: List<PalFile>,
        logger: Logger
    ): List<PalFile> {
        // Replacing "{driver}" with "pax" and "{devtype}" with "pax-<productName>" turns
        // "app-{driver}" into "app-pax".
        val replaceWith = buildStringReplacements(properties)

        val updatedFilename = dictionaryReplace(filename, replaceWith)

        // get all files that match the filename
        val manifestFiles =
            files
                .filter {
                    // The name must equal "<name>.palpkg" exactly, ignoring case, with
                    // placeholders already substituted. Because the whole path is compared, the
                    // package must sit at the profile root.
                    it.fileName.equals("$updatedFilename.palpkg", true)
                }

        when {
            manifestFiles.size > 1 ->
                throw IllegalArgumentException("More than one item matched manifest name $updatedFilename. Please confirm the package format and contents.")
            manifestFiles.isEmpty() ->
                throw FileNotFoundException("Manifest $updatedFilename was not found. Please confirm the package format and contents.")
        }

        val palPkg = manifestFiles.first()

        // Only this one package is unzipped. The files it contains, not the profile's files, form
        // the manifest.
        return PalFileHelper.unZipPalPkg(palPkg.getInputStream, logger)
    }

    /**
     * Given a list of files, find the manifest (& verify.dat) files within it.
     * @param files List of all files in the profile
     * @return The manifest.dat file and the verify.dat file in the same directory, if any
     */
    @Throws(FileNotFoundException::class)
    private fun findManifestFiles(files: List<PalFile>): ManifestDatFiles {
        val verifyDatFiles =
            files
                .filter {
                    getFilenameFromPath(it.fileName).equals(VERIFY_DAT_FILENAME, true)
                }
                .associateBy { getRoot(it) }

        val manifestFiles = files
            .filter { getFilenameFromPath(it.fileName).equals(MANIFEST_FILENAME, true) }

        when {
            manifestFiles.isEmpty() ->
                throw FileNotFoundException("Manifest.dat file was not found. Please confirm the package format and contents.")
            // Exactly one manifest.dat must exist anywhere in the file list, at any depth.
            manifestFiles.size > 1 -> throw IllegalArgumentException(
                "Multiple manifest.dat files were found. Please confirm the package format and contents."
            )
        }

        val manifest = manifestFiles.first()

        // A verify.dat is paired with the manifest only when it sits in the same directory.
        // verify.dat files elsewhere are ignored.
        val verifyDat = verifyDatFiles[getRoot(manifest)]

        return ManifestDatFiles(manifest, verifyDat)
    }

    /**
     * Parse the manifest.dat file and return a PalManifest object.
     * @param lines Lines of the manifest.dat file
     * @param files List of all files in the profile (no directories). This is used to verify that files referenced in the manifest file commands exist.
     * @return PalManifest object
     */
    @Throws(FileNotFoundException::class)
    private fun parseManifestFile(
        context: Context,
        lines: List<String>,
        files: List<PalFile>,
        manifestUri: Uri,
        hash: String?,
        logger: Logger? = null
    ): PalManifest {
        var lineNumber = 0
        val data: HashMap<String, Any> = HashMap()

        for (line in lines) {
            val trimmedLine = line.trim()

            // if the trimmed start of the line is: empty or a comment, continue
            if (trimmedLine == "" || trimmedLine[0] == '#') {
                // Blank and comment lines still advance lineNumber, so it stays an index into
                // lines and can be used as the start of command parsing.
                lineNumber++
                continue
            }

            var index = trimmedLine.indexOf(" ")
            if (index < 0) {
                index = trimmedLine.length
            }

            // Find the position of the '=' sign. index will contain the position of the '=' sign. If it is less than zero or
            // has gone past the next space, we've reached the end of the header
            var index2 = trimmedLine.indexOf("=")

            // get the header name and value.
            val headerName: String
            val headerValue: String
            // A '=' only counts as a header separator when it comes before the first space, so
            // "NAME=foo bar" is a header but "RUN a=b" is not. The first line that is not a header
            // ends the header block.
            if (index2 in 0..<index) {
                headerName = trimmedLine.substring(0, index2).trim().uppercase(Locale.ROOT)
                index2++
                headerValue = trimmedLine.substring(index2).trim()
            } else {
                //check for the ENDHEADER
                if (trimmedLine.uppercase(Locale.ROOT) == "ENDHEADER") {
                    lineNumber++
                }
                break
            }

            PalManifestHeaderParser.parseHeaderLine(headerName, headerValue, data, lineNumber, logger)

            lineNumber++
        }

        // NAME and VERSION must be present and of the expected type; a missing or mistyped value
        // fails the whole manifest.
        val name = data["NAME"] as? String ?: throw IllegalArgumentException("Manifest name not provided")
        val version = data["VERSION"] as? com.valrefen.poilib.SemanticVersion ?: throw IllegalArgumentException("Manifest version not provided")

        val manifest = PalManifest(
            name,
            version,
            manifestUri,
            hash
        )
        // When SCHEDULED is absent, the default that PalManifest gives useSchedule is kept.
        manifest.useSchedule = data["SCHEDULED"] as? Boolean ?: manifest.useSchedule
        manifest.description = data["DESCRIPTION"] as? String
        manifest.variant = data["VARIANT"] as? String

        // The lines are passed in full with lineNumber as the offset, so a command's lineNumber is
        // its zero-based index within manifest.dat.
        val commands = parseManifestCommands(lines, files, lineNumber, manifestUri)

        manifest.commands = commands

        manifest.type = data["TYPE"] as? String
        manifest.timeout = data["TIMEOUT"] as? Int

        // This check runs only after the whole manifest, commands included, has been parsed, so a
        // scheduled manifest fails here even when everything else is valid.
        if (manifest.useSchedule) {
            throw IllegalArgumentException("Android POI Application Loader does not support scheduling.")
        }

        return manifest
    }

    /**
     * Parse the commands from the manifest.dat file lines and return a list of PalCommand objects.
     * @param lines The lines of the manifest.dat file
     * @param files List of all files in the profile (no directories). This is used to verify that files referenced in the manifest file commands exist.
     * @param startAt The line number to start parsing the commands. Generally, this is where the header parsing ended.
     * @return A list of PalCommand objects
     */
    @Throws(FileNotFoundException::class)
    private fun parseManifestCommands(
        lines: List<String>,
        files: List<PalFile>,
        startAt: Int,
        manifestUri: Uri
    ): MutableList<PalCommand> {
        val commands = mutableListOf<PalCommand>()

        // parse each line from start + offset for the rest of the file
        for (lineNumber in startAt..lines.lastIndex) {
            val trimmedLine = lines[lineNumber].trim()

            // if the trimmed start of the line is: empty or a comment, continue
            if (trimmedLine == "" || trimmedLine[0] == '#') {
                continue
            }

            val command = PalManifestCommandParser.parseCommandLine(trimmedLine, files)
            command.lineNumber = lineNumber
            command.rawText = trimmedLine
            command.manifestFileName = manifestUri

            commands.add(command)
        }

        return commands
    }

    /**
     * Build a dictionary of replacements based on the properties of the device
     */
    private fun buildStringReplacements(properties: PoiDeviceProperties): HashMap<String, String> {
        return hashMapOf(
            Pair("{driver}", DriverMap.getDriverNameForServer(properties.driver)),
            Pair(
                "{devtype}",
                "${DriverMap.getDriverNameForServer(properties.driver)}-${properties.productName}"
            )
        )
    }

    /**
     * Replace all strings in the dictionary with the values in the dictionary in each filename
     * @param messages List of messages to process
     * @param replaceWith Dictionary of strings to replace e.g. { "{driver}" , "pax" }
     * @return Processed message
     */
    fun dictionaryReplace(messages: List<String>, replaceWith: HashMap<String, String>): List<String> {
        val newMessages: MutableList<String> = mutableListOf()
        for (message in messages) {
            newMessages.add(dictionaryReplace(message, replaceWith))
        }
        return newMessages
    }

    /**
     * Replace all strings in the dictionary with the values in the dictionary
     * @param message Message to process
     * @param replaceWith Dictionary of strings to replace e.g. { "{driver}" , "pax" }
     * @return Processed message
     */
    private fun dictionaryReplace(message: String, replaceWith: HashMap<String, String>): String {
        var newMessage = message
        for ((key, value) in replaceWith) {
            // The match ignores case. Keys are applied in hash-map order, which does not matter as
            // long as a value never contains another key.
            newMessage = newMessage.replace(key, value, true)
        }
        return newMessage
    }

    // file helpers:

    /**
     * Get the root directory for the provided fileName
     * @param file Name of the manifest.dat file
     * @return Root directory for the manifest
     */
    private fun getRoot(file: PalFile): String {
        // The root includes the trailing slash: "a/b/manifest.dat" gives "a/b/", and a name with
        // no slash gives "".
        val rootIndex = file.fileName.lastIndexOf("/") + 1
        return file.fileName.substring(0, rootIndex)
    }

    /**
     * Get the file name from a path. This may be a uri or or local path
     * @param path Path to get the file name from
     * @return The file name
     */
    private fun getFilenameFromPath(path: String): String {
        val uri = Uri.parse(path)
        // Only the last path segment is kept, and the result is "" when there is none, so callers
        // get a non-null name to compare.
        return uri.lastPathSegment.orEmpty()
    }
}
