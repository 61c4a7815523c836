/*
 * Holds the shared configuration, logger, prompt files and per-transaction flow state for one
 * device session, and implements DeviceContext on top of it. Progress updates go through
 * updateProgress, which logs them, forwards them to the listener and records card insert and read
 * outcomes. fallbackMode later derives the fallback kind from those records. resetTransactionData
 * clears that state before the next transaction and refuses to go on once the device has been
 * flagged as removed.
 */
package com.valrefen.ram

import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.InteracData
import com.valrefen.poilib.PoiDeviceCallbacks
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.flow.DeviceContext
import com.valrefen.ram.comm.RamChannel

/**
 * Context used to share data and configuration details between the components.
 *
 *
 * Flow data context is also kept here.
 */
class RamContext constructor(private val channel: RamChannel, val device: RamDevice) : DeviceContext {
    var config: RamConfig = RamConfig.DEFAULT

    var logger: Logger = LogShim(null)

    /**
     * Must be assigned before currency is read, since reading a lateinit property earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var configData: ConfigData

    var promptFiles: MutableMap<String, RamPromptFile> = LinkedHashMap<String, RamPromptFile>()

    // Flow data
    var readerActive: Boolean = false
    var waitingForHostAuth: Boolean = false
    var hostResponseData: HostResponseData? = null
    /**
     * Always returns null, so no Interac data is offered through DeviceContext.
     */
    override fun getInteracData(): InteracData? {
        return null
    }
    var deviceRemoved: Boolean = false

    var progressListener: PoiDeviceProgressListener? = null
    var deviceCallbacks: PoiDeviceCallbacks? = null

    /**
     * Set by updateProgress and cleared by resetTransactionData; together these three flags drive
     * fallbackMode.
     */
    private var cardInserted: Boolean = false
    private var cardReadFailed: Boolean = false
    private var fallbackTriggered: Boolean = false

    /**
     * Inserted with fallback triggered gives BrandNotPresent, and inserted without it gives
     * Technical. Not inserted, but with the read failed and fallback triggered, gives Technical;
     * anything else gives NoFallback. For example, ChipReadFailure alone yields Technical, and a
     * later ChipInserted turns that into BrandNotPresent because insertion clears only the
     * read-failure flag.
     */
    val fallbackMode: FallbackMode get() {
        if (this.cardInserted || !this.cardReadFailed || !this.fallbackTriggered) {
            if (this.cardInserted && this.fallbackTriggered) {
                return FallbackMode.BrandNotPresent
            } else {
                return if (this.cardInserted) FallbackMode.Technical else FallbackMode.NoFallback
            }
        } else {
            return FallbackMode.Technical
        }
    }

    override fun requiresHostReversal(): Boolean {
        // False when no host response has been stored.
        return this.hostResponseData?.shouldReverseOnFailure() ?: false
    }

    override fun onDeviceRemoved() {
        this.deviceCallbacks?.deviceRemoved(this.device)
    }

    fun updateProgress(progress: PoiDeviceProgressMessage) = updateProgress(RamProgress(progress = progress))

    fun updateProgress(deviceStatus: RamProgress) {
        
        val progressMessage = deviceStatus.progressMessage
        // Progress subtypes without a message skip logging and the listener but still update the
        // card flags below.
        if (progressMessage != null) {
            this.logger.i("Progress: " + progressMessage.name)
            val listener = this.progressListener
            listener?.onProgressMessage(progressMessage)
        }
        
        if (deviceStatus is RamProgress.ChipInserted) {
            // A fresh insert clears an earlier read error but leaves fallbackTriggered as it was.
            this.cardInserted = true
            this.cardReadFailed = false
        } else if (deviceStatus is RamProgress.ChipReadError) {
            this.cardReadFailed = true
        } else if (deviceStatus is RamProgress.ChipReadFailure) {
            // Unlike a read error, a read failure also marks fallback as triggered.
            this.cardReadFailed = true
            this.fallbackTriggered = true
        }
        
    }

    /**
     * Resets flow data in preparation for a new one to be started. Does not reset PIN
     * or other PAN data in the event that our context is reused after one flow has been
     * ceased abnormally.
     */
    @Throws(PoiLibFailureException::class)
    fun resetTransactionData() {
        this.logger.d("Resetting context for new transaction!")
        this.waitingForHostAuth = false

        this.cardInserted = false
        this.cardReadFailed = false
        this.fallbackTriggered = false
        this.config.language.setLocale(this.config.defaultLanguage)
        // The lambda throws directly, so a removed device fails with code 8004 after the card
        // flags are cleared but before hostResponseData is.
        check(!this.deviceRemoved) { throw PoiLibFailureException("Device was removed!", 8004) }
        this.deviceRemoved = false

        this.hostResponseData = null
    }

    fun waitingForScreensaver(): Boolean {
        return this.channel.waitingForScreensaver()
    }

    fun delay(delayInMillis: Int) {
        try {
            // An interrupt ends the wait early and is only logged, so the caller carries on.
            Thread.sleep(delayInMillis.toLong())
        } catch (ex: InterruptedException) {
            logger.w("Sleep on add delay was broken!")
        }
    }

    val isApproved: Boolean get() {
        // Online and offline approvals both count, and null host data counts as not approved.
        return (this.hostResponseData?.status == AuthorizationStatus.ONLINE_APPROVAL) || (this.hostResponseData?.status == AuthorizationStatus.OFFLINE_APPROVAL)
    }

    val currency: RamCurrency get() {
        // Codes that match no listed currency fall back to GBP.
        return RamCurrency.findByCurrencyCode(this.configData.transactionCurrencyCode)
    }

    @Throws(PoiLibFailureException::class)
    fun writeMessage(message: RamMessage) {
        // A false result from the channel becomes a failure with code 8004.
        check(this.channel.writeMessage(message)) { throw PoiLibFailureException("Could not write to channel!", 8004) }
    }
}
