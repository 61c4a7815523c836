/*
 * Helpers shared by the AMA requests and by callers that set up storage access. They add the Basic
 * Authorization and application-name headers, and they log request headers with Authorization
 * hidden unless asked. They also work out which storage permissions are still missing, and on
 * newer Android versions which settings screen grants all-files access.
 */
package com.valrefen.network.ama

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.support.v4.content.ContextCompat
import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.Credentials
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets

object AmaApiUtils {
    private const val APPLICATION_HEADER = "X-Application-Name"

    /** List of permissions required to access the AMA. */
    val AMA_REQUIRED_PERMISSIONS = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        /**
         * Below Android 11 (API 30) both read and write external storage are required; from API 30
         * on only read is listed.
         */
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    /** Set the Request Header for the authorization [Credentials]. */
    internal fun setBasicAuthHeader(conn: HttpURLConnection, credentials: Credentials) {
        // The value is registrationId, passwordKey and a trailing colon joined together, UTF-8
        // encoded and Base64'd; for example, id 7 and key k give the text 7:k: before encoding.
        conn.setRequestProperty(
                "Authorization",
                "Basic ${"${credentials.registrationId}:${credentials.passwordKey}:".toBase64()}"
        )
    }

    /** Set the request header for the application name. */
    internal fun setApplicationName(conn: HttpURLConnection, name: String) {
        conn.setRequestProperty(APPLICATION_HEADER, name)
    }

    /** Convert a [String] to Base64 [String]. */
    private fun String.toBase64(): String {
        val bytes = this.toByteArray(StandardCharsets.UTF_8)
        // NO_WRAP keeps the encoding on a single line, since a line break would split the header
        // value.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /** Logs the request properties. */
    internal fun logHeaders(conn: HttpURLConnection, logger: Logger, includeAuthorization: Boolean) {
        // Each header prints with its list of values; Authorization appears only when
        // includeAuthorization is true, which AmaApiImpl passes as its debugLogging flag.
        conn.requestProperties.forEach {
            if (includeAuthorization || it.key != "Authorization") {
                logger.d("${it.key}:${it.value}")
            }
        }
    }

    /**
     * Returns a [Set] of required permissions not granted.
     *
     * @see [getManageAllFilesPermissionIntent]
     */
    fun missingPermissions(context: Context): Set<String> {
        // Pairs each permission with its check result and keeps the ones not granted; an empty set
        // means all of them are granted.
        return AMA_REQUIRED_PERMISSIONS.associateWith { perm ->
                ContextCompat.checkSelfPermission(context, perm)
            }.filterValues { r ->
                r != PERMISSION_GRANTED
            }.keys
    }

    /** Get the [Intent] to grant required permissions. */
    fun getManageAllFilesPermissionIntent(context: Context): Intent? {
        // The intent opens the all-files access settings page for this package; below API 30 there
        // is no such page, so the result is null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        @Suppress("DEPRECATION")
                Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:${context.packageName}")
                )
        else null
    }
}
