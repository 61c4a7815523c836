package com.valrefen.network.ama

import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Base64
import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.Credentials
import java.io.File
import java.net.URL
import kotlin.text.Charsets

/**
 * Handler for the reading and writing of AMA Credentials.
 * The credentials are stored in an external file which allows different application to read and
 * re-use the credentials.
 */
class AmaKeystore(
    private val context: Context,
    private val privateAppStorageDirectory: String,
    var logger: Logger?
) {

    /**
     * Declared before credentialsFile and urlFile because their initializers run in declaration
     * order and setupCredentialsFile synchronizes on this lock; moving it below them would lock on
     * an uninitialized field.
     */
    private val lock = Object()

    private fun addDisclaimerFileIfNeeded(sharedAmaDirectory: File) {
        val disclaimer = File(sharedAmaDirectory, AMA_DISCLAIMER_FILE)
        // Written only once; an existing disclaimer is left unchanged.
        if (!disclaimer.exists()) {
            disclaimer.writeToFile(
                """Disclaimer: Do not modify the contents of this directory. The files are used to 
preserve the ValreFen AMA ecosystem allowing multiple applications to report as
the same device."""
            )
        }
    }

    private var credentialsFile = setupCredentialsFile()

    private var urlFile = setupUrlFile()

    private fun handleLegacyCredentials(credentials: File) {
        val licenseKeyFileLegacyPath = File(privateAppStorageDirectory, AMA_CREDENTIALS_FILE)
        synchronized<Unit>(lock) {
            // The legacy path is the same private file used as the fallback when permissions are
            // missing, so once permissions are granted its plain-text contents are Base64-encoded
            // into the shared file. A shared file that already exists wins, and the private copy
            // is deleted either way.
            if (!credentials.exists() && licenseKeyFileLegacyPath.exists()) {
                logger?.i("Copying shared credentials from legacy file")
                val base64 = Base64.encodeToString(
                    licenseKeyFileLegacyPath.readContents().toByteArray(Charsets.UTF_8),
                    Base64.DEFAULT
                )
                credentials.writeToFile(base64)
                // cleanup
                licenseKeyFileLegacyPath.delete()
            } else if (licenseKeyFileLegacyPath.exists()) {
                // cleanup
                licenseKeyFileLegacyPath.delete()
            }
        }
    }

    /**
     * Creates and retrieves the AMA Directory, creating the ValreFen/AMA subdirectories
     * if needed.
     */
    private fun getAmaDirectory(): File {
        val documentsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            .also { it.mkdirIfNotExists() }
        val valrefenDirectory = File(documentsDirectory, VALREFEN_DIRECTORY)
            .also { it.mkdirIfNotExists() }
        return File(valrefenDirectory, AMA_DIRECTORY)
            .also { it.mkdirIfNotExists() }
    }

    /**
     * Retrieve or, if needed, setup the Credentials shared file stored on the device owned by
     * ValreFen and used to store credentials which, in return, will be reported by the device.
     */
    private fun setupCredentialsFile(): File = when {
        // On Android 11 and later, all-files access is needed besides the runtime permissions;
        // without either, the file lives in private app storage and is not shared with other
        // applications.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager() -> {
            logger?.e("AMA Shared Credentials Missing permissions: Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.")
            File(privateAppStorageDirectory, AMA_CREDENTIALS_FILE)
        }
        AmaApiUtils.missingPermissions(context).isNotEmpty() -> {
            logger?.e("AMA Shared Credentials Missing permissions: ${AmaApiUtils.missingPermissions(context).joinToString()}")
            File(privateAppStorageDirectory, AMA_CREDENTIALS_FILE)
        }
        else -> {
            val sharedCredentialsFile = File(getAmaDirectory(), AMA_CREDENTIALS_FILE)
            addDisclaimerFileIfNeeded(sharedCredentialsFile.parentFile!!)
            handleLegacyCredentials(sharedCredentialsFile)
            sharedCredentialsFile
        }
    }

    private fun setupUrlFile(): File = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager() -> {
            logger?.e("AMA Shared Credentials Missing permissions: Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.")
            File(privateAppStorageDirectory, AMA_URL_FILE)
        }
        AmaApiUtils.missingPermissions(context).isNotEmpty() -> {
            logger?.e("AMA Shared Credentials Missing permissions: ${AmaApiUtils.missingPermissions(context).joinToString()}")
            File(privateAppStorageDirectory, AMA_URL_FILE)
        }
        else -> {
            File(getAmaDirectory(), AMA_URL_FILE)
        }
    }


    /**
     * Retrieve the parsed stored credentials
     */
    val credentials: Credentials? get() {
        synchronized(lock) {
            if (!credentialsFile.exists()) return null
            val raw = credentialsFile.readContents()
            // Base64 is tried first; if decoding or parsing fails, the raw text is parsed as-is.
            // If both fail, the file is deleted, its location is resolved again and null is
            // returned.
            return try {
                // credentials that are not base 64 encoded come from an older format and are
                // parsed as plain text below
                val decoded =
                    String(
                        Base64.decode(raw, Base64.DEFAULT),
                        Charsets.UTF_8
                    )
                Credentials.parse(decoded)
            } catch (e: Exception) {
                logger?.e("Failed to parse credentials", e)
                try {
                    Credentials.parse(raw)
                } catch (e: Exception) {
                    logger?.e("Failed to parse credentials", e)
                    credentialsFile.delete()
                    credentialsFile = setupCredentialsFile()
                    null
                }
            }
        }
    }

    /**
     * Store new credentials
     */
    fun storeCredentials(credentials: Credentials) {
        synchronized(lock) {
            val base64 = Base64.encodeToString(credentials.toJsonString().toByteArray(), Base64.DEFAULT)
            credentialsFile.overwrite().writeToFile(base64)
        }
    }

    /**
     * Remove credentials from the shared file. Returns false on failure.
     */
    fun clearCredentials(): Boolean {
        synchronized(lock) {
            logger?.i("Clearing AMA credentials.")
            if (urlFile.exists()) urlFile.delete()
            // A missing credentials file counts as cleared; whether the URL file was deleted does
            // not affect the return value.
            return if (!credentialsFile.exists()) true else credentialsFile.delete()
        }
    }

    /**
     * Once the EXTERNAL_STORAGE_READ_WRITE permissions are granted, we can create the REAL
     * Credentials File
     */
    fun externalFileReadWritePermissionsGranted() {
        // Re-resolves both locations so later reads and writes use the shared directory, migrating
        // any credentials written privately in the meantime.
        credentialsFile = setupCredentialsFile()
        urlFile = setupUrlFile()
    }

    var url: URL?
    set(url) {
        synchronized(lock) {
            // A null URL is written as the text "null", which the getter cannot parse and so
            // reports as null.
            urlFile.overwrite().writeToFile(url.toString())
        }
    }

    get() {
        synchronized(lock) {
            if (!urlFile.exists()) return null
            return try {
                URL(urlFile.readContents())
            } catch (e: Exception) {
                // Unparseable contents read as no URL rather than throwing.
                null
            }
        }
    }
}

/**
 * Name for the AMA disclaimer file to be added to the shared AMA file.
 */
private const val AMA_DISCLAIMER_FILE = "README.md"

/**
 * Name for the AMA credentials file stored on external storage.
 */
private const val AMA_CREDENTIALS_FILE = "AMA_CREDENTIALS.txt"

/**
 * Name for the AMA url file stored on external storage.
 */
private const val AMA_URL_FILE = "AMA_URL.txt"

/**
 * Name for the valrefen external device storage folder used to store shared files.
 */
private const val VALREFEN_DIRECTORY = "ValreFen"

/**
 * Name for the AMA external device storage folder used to store shared files.
 */
private const val AMA_DIRECTORY = "AMA"
