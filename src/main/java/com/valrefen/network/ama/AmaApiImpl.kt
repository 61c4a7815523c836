/*
 * Talks to the AMA server over HttpURLConnection: it activates the device with a key, fetches
 * commands, reports command outcomes and posts ecosystem events, authenticating with credentials
 * held in AmaKeystore. The base URL comes from the keystore first and from the constructor
 * otherwise. The command and event requests all need stored credentials and throw
 * IllegalStateException without them. Ecosystem events enter through reportEcosystemEvent, which
 * hands the storable types to AmaEventQueueDatabaseImpl; that queue calls back into
 * reportEcosystemEventToServer, the one method that actually posts an event. Each request sets its
 * headers before reading responseCode, since reading it sends the request, and any status outside
 * the accepted ones becomes an AmaApiException carrying the server's error body.
 */
package com.valrefen.network.ama

import android.content.Context
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.network.ama.exceptions.AmaApiException
import com.valrefen.network.ama.interfaces.AmaApi
import com.valrefen.network.ama.interfaces.InternalAmaApi
import com.valrefen.network.ama.models.Command
import com.valrefen.network.ama.models.CommandEventMessage
import com.valrefen.network.ama.models.Count
import com.valrefen.network.ama.models.Credentials
import com.valrefen.network.ama.models.EcosystemEventMessage
import com.valrefen.network.ama.models.requests.CommandEventRequest
import com.valrefen.network.ama.models.requests.EcosystemEventRequest
import com.valrefen.network.utils.runWithDisconnect
import com.valrefen.network.utils.sanitize
import com.valrefen.network.utils.urlConnectionBase
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Calendar

const val USER_AGENT_VALUE = "FPAndroidAmaLib/1.4.0"
/**
 * Path prefix relative to the base URL; the check, command and event paths below are built on it.
 */
const val AMA_API_BASE = "assetmanagement/api/v1/"
const val CHECK_COMMANDS_URL = AMA_API_BASE + "cmd/commands/check/"
/**
 * Activation path; unlike the other paths it does not sit under AMA_API_BASE.
 */
const val ACTIVATE_URL = "authorizationserver/auth/activationkeys/"
const val COMMANDS_URL = AMA_API_BASE + "cmd/commands/"
const val REPORT_EVENTS_URL = AMA_API_BASE + "eco/events/"

/**
 * Names of the extra pairs handed to urlConnectionBase; the request methods below pass the same
 * names as string literals.
 */
const val AGGREGATE_NAME_QUERY = "AggregateName"
const val APPLICATION_NAME_QUERY = "ApplicationName"
const val AUTO_ACK_QUERY = "AutoAck"

/**
 * baseURL is the fallback server root, applicationName goes out as a header on every command and
 * event request, and debugLogging decides whether Authorization headers and raw command bodies
 * reach the log.
 */
class AmaApiImpl(context: Context,
                 private val baseURL: URL?,
                 filesDir: String,
                 private val applicationName: String,
                 logger: Logger?,
                 private val debugLogging: Boolean = false) : InternalAmaApi, AmaApi {
    /**
     * Holds the credentials and the bound URL that every request reads; it is declared before the
     * init block because that block reads it.
     */
    private val amaKeystore = AmaKeystore(context, filesDir, logger)
    /**
     * LogShim accepts the nullable constructor logger and gives a non-null Logger; setLogger later
     * stores its argument without this wrapper.
     */
    private var logger: Logger = LogShim(logger)

    /**
     * Seeds the keystore with the constructor URL only when it holds none, so a URL saved at
     * activation keeps priority over a different baseURL passed later.
     */
    init {
        if (baseURL != null && amaKeystore.url == null) {
            amaKeystore.url = baseURL
        }
    }

    /**
     * Created after the logger and the init block, so it gets the wrapped logger; it receives this
     * as InternalAmaApi so that queued events are sent back through reportEcosystemEventToServer.
     */
    val amaEventQueueDb: AmaEventQueueDatabase = AmaEventQueueDatabaseImpl(context, this, this.logger)

    /**
     * Keystore URL first, constructor URL second; null only when neither exists, and each request
     * turns that null into an AmaApiException.
     */
    private val amaBaseUrl: URL?
        get()= amaKeystore.url ?: baseURL

    /**
     * Pushes the new logger to the queue and the keystore as well, so all three log to the same
     * place.
     */
    override fun setLogger(logger: Logger) {
        this.logger = logger
        amaEventQueueDb.setLogger(logger)
        amaKeystore.logger = logger
    }

    override fun clearCredentials(): Boolean {
        return amaKeystore.clearCredentials()
    }

    /**
     * Activation is judged only by whether the keystore returns credentials, with no server check.
     */
    override fun deviceActivated(): Boolean {
        return (amaKeystore.credentials != null)
    }

    override fun activate(activationKey: String): Boolean {
        val baseUrl = amaBaseUrl ?: throw AmaApiException("No URL set!")

        // The key is sent as a JSON string literal: a key abc becomes the five-byte body "abc"
        // including its quotes.
        val body = "\"$activationKey\""
        val serializedBody = body.toByteArray(StandardCharsets.UTF_8)

        return baseUrl.urlConnectionBase("authorizationserver/auth/activationkeys/").runWithDisconnect {
            val conn = this
            // The body carries the activation key, so only the URL is logged
            logger.d("POST ${conn.url}")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "FPAndroidAmaLib/1.4.0")
            // Fixed-length mode must be set before the output stream is opened, and it takes the
            // UTF-8 byte count rather than the character count.
            conn.setFixedLengthStreamingMode(serializedBody.size)
            AmaApiUtils.logHeaders(conn, logger, debugLogging)
            conn.requestMethod = "POST"
            conn.doOutput = true
            val outputStream = BufferedOutputStream(conn.outputStream)
            outputStream.write(serializedBody)
            outputStream.close()
            // Reading responseCode finishes sending the request and waits for the server's status.
            logger.d(conn.responseCode.toString())

            // On 200, an empty or unparseable body stores nothing, so the result comes from
            // deviceActivated and stays false unless credentials were already stored.
            if (conn.responseCode == 200) {
                val resp = BufferedInputStream(conn.inputStream).readBytes().toString(StandardCharsets.UTF_8)
                if (resp.isNotEmpty()) {
                    val creds = Credentials.parse(resp)
                    if (creds != null) {
                        this@AmaApiImpl.amaKeystore.storeCredentials(creds)
                        // Binds the stored credentials to the URL that issued them, which makes
                        // setURL refuse later changes; the !! holds because baseUrl above was
                        // non-null.
                        this@AmaApiImpl.amaKeystore.url = this@AmaApiImpl.amaBaseUrl!!
                    }
                }

                return@runWithDisconnect this@AmaApiImpl.deviceActivated()
            }

            // Any other status, for example 401, throws with the server's error text appended.
            val error = BufferedInputStream(conn.errorStream).readBytes().toString(StandardCharsets.UTF_8)
            throw AmaApiException("Failed to activate! Error code: ${conn.responseCode}.\n$error")
        }
    }

    /**
     * Returns the count parsed from the check response for this registration id; it does not fetch
     * the commands themselves.
     */
    override fun checkForCommands(): Int {
        val baseUrl = amaBaseUrl ?: throw AmaApiException("No URL set!")
        val creds = amaKeystore.credentials ?: throw IllegalStateException("Credentials required, activate device!")

        return baseUrl.urlConnectionBase("assetmanagement/api/v1/cmd/commands/check/${creds.registrationId}",
            arrayListOf("ApplicationName" to applicationName)).runWithDisconnect {
            val conn = this
            logger.d("GET ${conn.url}")
            AmaApiUtils.setBasicAuthHeader(conn, creds)
            AmaApiUtils.setApplicationName(conn, applicationName)
            conn.setRequestProperty("User-Agent", "FPAndroidAmaLib/1.4.0")
            AmaApiUtils.logHeaders(conn, logger, debugLogging)
            conn.requestMethod = "GET"

            // Only 200 is accepted here; a 204 or any other status throws.
            if (conn.responseCode == 200) {
                val resp = BufferedInputStream(conn.inputStream).readBytes().toString(StandardCharsets.UTF_8)
                logger.d("${conn.responseCode} $resp")
                return@runWithDisconnect Count.parse(resp).count
            }

            val error = BufferedInputStream(conn.errorStream).readBytes().toString(StandardCharsets.UTF_8)
            throw AmaApiException("Failed to check commands! Error code: ${conn.responseCode}.\n$error")
        }
    }

    /**
     * A 200 yields the parsed list and a 204 yields an empty list; every other status throws.
     */
    override fun getCommands(): List<Command> {
        val baseUrl = amaBaseUrl ?: throw AmaApiException("No URL set!")
        val creds = amaKeystore.credentials ?: throw IllegalStateException("Credentials required, activate device!")

        return baseUrl.urlConnectionBase("assetmanagement/api/v1/cmd/commands/${creds.registrationId}",
            arrayListOf("ApplicationName" to applicationName, "AutoAck" to "false")).runWithDisconnect {
            val conn = this
            logger.d("GET ${conn.url}")
            AmaApiUtils.setBasicAuthHeader(conn, creds)
            AmaApiUtils.setApplicationName(conn, applicationName)
            conn.setRequestProperty("User-Agent", "FPAndroidAmaLib/1.4.0")
            AmaApiUtils.logHeaders(conn, logger, debugLogging)
            conn.requestMethod = "GET"
            logger.d(conn.responseCode.toString())

            when (conn.responseCode) {
                200 -> {
                    val resp = BufferedInputStream(conn.inputStream).readBytes().toString(StandardCharsets.UTF_8)

                    // Raw command bodies reach the log only in debug mode; otherwise sanitize() is
                    // applied to the body first.
                    if (debugLogging) {
                        logger.d("${conn.responseCode} $resp")
                    } else {
                        logger.d("${conn.responseCode} ${resp.sanitize()}")
                    }

                    return@runWithDisconnect Command.parseList(resp)
                }
                204 -> return@runWithDisconnect emptyList()
                else -> {
                    val error = BufferedInputStream(conn.errorStream).readBytes().toString(StandardCharsets.UTF_8)
                    throw AmaApiException("Failed to get commands! Error code: ${conn.responseCode}.\n$error")
                }
            }
        }
    }

    /**
     * The body is built before the connection is opened, stamped with the stored registration id
     * and the current time formatted by formatUtc, and sent by PUT to the command's own id.
     */
    override fun reportCommandEvent(commandEventMessage: CommandEventMessage) {
        val baseUrl = amaBaseUrl ?: throw AmaApiException("No URL set!")
        val creds = amaKeystore.credentials ?: throw IllegalStateException("Credentials required, activate device!")
        val body = CommandEventRequest(commandEventMessage.commandEvent.value, creds.registrationId, Calendar.getInstance().time.formatUtc())
        body.applicationName = applicationName
        body.responseText = commandEventMessage.responseText
        val bodyString = body.toJson()
        val serializedBody = bodyString.toByteArray(StandardCharsets.UTF_8)

        return baseUrl.urlConnectionBase("assetmanagement/api/v1/cmd/commands/${commandEventMessage.commandId}").runWithDisconnect {
            val conn = this
            // The full JSON body is logged whatever debugLogging is set to.
            logger.d("PUT ${conn.url}\n $bodyString")
            AmaApiUtils.setBasicAuthHeader(conn, creds)
            AmaApiUtils.setApplicationName(conn, applicationName)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("User-Agent", "FPAndroidAmaLib/1.4.0")
            conn.requestMethod = "PUT"
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(serializedBody.size)
            AmaApiUtils.logHeaders(conn, logger, debugLogging)
            val outputStream = BufferedOutputStream(conn.outputStream)
            outputStream.write(serializedBody)
            outputStream.close()
            logger.d(conn.responseCode.toString())

            // Only 200 counts as success and the lambda returns Unit; any other status throws.
            if (conn.responseCode == 200) {
                return@runWithDisconnect
            }

            val error = BufferedInputStream(conn.errorStream).readBytes().toString(StandardCharsets.UTF_8)
            throw AmaApiException("Failed to report command! Error code: ${conn.responseCode}.\n$error")
        }
    }

    /**
     * Drains the queue first so older stored events go out before the new one. A storable type,
     * for example PalPackageSuccess, is queued, the queue is drained again and 0 is returned
     * instead of a server count; any other type is posted directly and the server's count is
     * returned. runEvents logs its own failures, so a queued event that could not be sent still
     * leaves this call returning 0, with its row kept for a later run.
     */
    override fun reportEcosystemEvent(ecosystemEventMessage: EcosystemEventMessage): Int {
        this.amaEventQueueDb.runEvents()
        if (amaEventQueueDb.addEvent(ecosystemEventMessage)) {
            this.amaEventQueueDb.runEvents()
            return 0
        }
        return reportEcosystemEventToServer(ecosystemEventMessage)
    }

    override fun runPendingEvents() {
        amaEventQueueDb.runEvents()
    }

    /**
     * Null until the device has been activated.
     */
    override fun getRegistrationId(): String? {
        return amaKeystore.credentials?.registrationId
    }

    override fun externalFileReadWritePermissionsGranted() {
        this.amaKeystore.externalFileReadWritePermissionsGranted()
    }

    /**
     * While the keystore holds any URL the call only logs a warning and changes nothing.
     */
    override fun setURL(url: URL) {
        val currentUrl = amaKeystore.url
        if (currentUrl != null) {
            logger.w("AMA Credentials already present tied to: $currentUrl, please clear credentials.")
            return
        }
        this.amaKeystore.url = url
    }

    /**
     * Posts one event at once, copying every field of the message into the request body; runEvents
     * also calls it for queued rows. A 200 with an empty body yields 0, otherwise the parsed
     * count.
     */
    override fun reportEcosystemEventToServer(ecosystemEventMessage: EcosystemEventMessage): Int {
        val baseUrl = amaBaseUrl ?: throw AmaApiException("No URL set!")
        val creds = amaKeystore.credentials ?: throw IllegalStateException("Credentials required, activate device!")
        val body = EcosystemEventRequest(ecosystemEventMessage.ecosystemEvent.value, creds.registrationId, Calendar.getInstance().time.formatUtc())
        body.applicationName = applicationName
        body.deviceIdentifier = ecosystemEventMessage.deviceId
        body.applicationData = ecosystemEventMessage.applicationAttributes
        body.machineData = ecosystemEventMessage.machineAttributes
        body.responseText = ecosystemEventMessage.responseText
        body.eventData = ecosystemEventMessage.eventData
        body.aggregateName = ecosystemEventMessage.aggregateName
        val bodyString = body.toJson()
        val serializedBody = bodyString.toByteArray(StandardCharsets.UTF_8)

        return baseUrl.urlConnectionBase("assetmanagement/api/v1/eco/events/").runWithDisconnect {
            val conn = this
            logger.d("POST ${conn.url}\n $bodyString")
            AmaApiUtils.setBasicAuthHeader(conn, creds)
            AmaApiUtils.setApplicationName(conn, applicationName)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("User-Agent", "FPAndroidAmaLib/1.4.0")
            conn.setFixedLengthStreamingMode(serializedBody.size)
            AmaApiUtils.logHeaders(conn, logger, debugLogging)
            conn.requestMethod = "POST"
            conn.doOutput = true
            val outputStream = BufferedOutputStream(conn.outputStream)
            outputStream.write(serializedBody)
            outputStream.close()

            if (conn.responseCode == 200) {
                val resp = BufferedInputStream(conn.inputStream).readBytes().toString(StandardCharsets.UTF_8)
                logger.d("${conn.responseCode} $resp")
                return@runWithDisconnect if (resp.isNotEmpty()) Count.parse(resp).count else 0
            }

            val error = BufferedInputStream(conn.errorStream).readBytes().toString(StandardCharsets.UTF_8)
            throw AmaApiException("Failed to report event! Error code: ${conn.responseCode}.\n$error")
        }
    }
}
