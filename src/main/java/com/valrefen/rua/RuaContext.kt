/*
 * Holds the per-device and per-transaction state for a card reader driven through
 * RoamReaderUnifiedAPI, and turns the reader's callbacks into library progress messages and
 * RuaMessage events. The constructor takes the managers and reader settings from RuaConfig and
 * rejects a reader set that is empty or lacks swipe. ruaMessageResponseHandler wraps each device
 * response in a RuaMessage and forwards it through ruaMessageInterface, which must be assigned
 * before the first response arrives. Its onProgress maps device progress codes onto
 * RuaProgressHelper and updates flags such as isCardInserted, isUserCancel and fallbackMode.
 * resetTransaction clears those flags and the accumulated chipTags between transactions, and
 * Bluetooth idle battery polling runs on the same helper's scheduler.
 */
package com.valrefen.rua

import kotlin.experimental.and
import android.content.Context
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.InteracData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDeviceCallbacks
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.aidselection.AidSelectionCallback
import com.valrefen.poilib.chip.ChipTagDebugger
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.chip.KnownTagIds
import com.valrefen.poilib.flow.DeviceContext
import com.valrefen.poilib.properties.PoiDeviceConnectionType
import com.valrefen.rua.data.DeviceConfiguration
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.data.DisplayControlScreensText
import com.valrefen.rua.data.RuaBatteryInfo
import com.valrefen.rua.data.RuaConfiguredReader
import com.valrefen.rua.util.RuaProgressHelper
import com.valrefen.rua.util.RuaTagDeserializer
import com.valnetia.roamreaderunifiedapi.ConfigurationManager
import com.valnetia.roamreaderunifiedapi.DeviceManager
import com.valnetia.roamreaderunifiedapi.DisplayControl
import com.valnetia.roamreaderunifiedapi.KeyPadControl
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI
import com.valnetia.roamreaderunifiedapi.TransactionManager
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler
import com.valnetia.roamreaderunifiedapi.constants.Command
import com.valnetia.roamreaderunifiedapi.constants.DeviceType
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage
import java.util.Date
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements DeviceContext for one attached reader; one instance is shared by the response
 * handler, the polling jobs and callers, so its mutable fields are per-transaction state that
 * resetTransaction clears.
 */
class RuaContext(
    ruaConfig: RuaConfig,
    val ruaDevice: RuaDevice,
    val applicationContext: Context
) : DeviceContext {

    /**
     * No Interac data is ever supplied by this context; the hook always returns null.
     */
    override fun getInteracData(): InteracData? = null

    var poiDeviceCallbacks: PoiDeviceCallbacks? = null

    /**
     * Set only when the device reports a successful card read on a display-capable reader; cleared
     * by resetTransaction.
     */
    var hasInitiatedTransaction: Boolean = false

    /**
     * Set by the CardInserted and reinsert progress codes and cleared by CardRemoved and
     * resetTransaction.
     */
    var isCardInserted: Boolean = false

    var aidSelectionCallback: AidSelectionCallback? = null

    var forceContact: Boolean = false

    var hostResponseData: HostResponseData? = null

    /**
     * While this is true, resetTransaction throws code 8004 instead of resetting, so no new
     * transaction starts on a removed device.
     */
    var hasReceivedDisconnectionEvent: Boolean = false

    var deviceManager: DeviceManager

    var transactionManager: TransactionManager

    var configurationManager: ConfigurationManager

    /**
     * Taken from the configuration manager at construction and may be null when the reader offers
     * no keypad.
     */
    val keyPadControl: KeyPadControl?

    private val displayControl: DisplayControl?

    val displayControlScreensText: DisplayControlScreensText

    /**
     * Set when the cardholder presses the cancel key on the device; cleared only by
     * resetTransaction.
     */
    var isUserCancel: Boolean = false

    /**
     * Tag ids passed to ChipTagDebugger so their values are left out of the verbose chip tag log.
     */
    private val doNotLogTags: IntArray

    /**
     * The setter wraps every assigned Logger in a LogShim, so reading this property returns the
     * shim and never the object that was assigned.
     */
    var logger: Logger = LogShim(null)
        set(value) { field = LogShim(value) }

    /**
     * Receives firmware update progress as a fraction between 0 and 1 from the UpdatingFirmware
     * progress code; cleared by resetTransaction.
     */
    var fileWriteProgress: ((Double) -> Unit)? = null

    /**
     * One handler instance is passed to the SDK for battery polls and display writes, so all their
     * responses and progress codes pass through here.
     */
    val ruaMessageResponseHandler = object: DeviceResponseHandler {

        override fun onResponse(map: MutableMap<Parameter, Any>?) {

            // A null response map throws code 3121 from inside the SDK callback instead of
            // forwarding anything.
            map?.let {
                val ruaMessage = RuaMessage(map)
                sendRuaMessage(ruaMessage)
            } ?: throw PoiLibFailureException("Got empty response data from device!", 3121)
        }

        override fun onProgress(message: ProgressMessage?, s: String?) {

            // CommandSent is left out here because its text is logged separately below, after
            // battery poll commands are filtered out.
            if (ProgressMessage.CommandSent != message) {
                logger.d("RUA progress message: $message. Additional: $s")
            }

            when (message) {
                ProgressMessage.CardHolderPressedCancelKey -> {
                    isUserCancel = true
                }
                ProgressMessage.Cancelled, ProgressMessage.TransactionVoid -> {
                    updateProgress(PoiDeviceProgressMessage.CANCELLED)
                }
                ProgressMessage.CancelledRemoveCard, ProgressMessage.TransactionVoidRemoveCard -> {
                    updateProgress(PoiDeviceProgressMessage.CANCELLED_REMOVE_CARD)
                }
                ProgressMessage.FirstEnterNewPINPrompt, ProgressMessage.FirstPinEntryPrompt, ProgressMessage.EnterSecurityCode,
                ProgressMessage.LasttPinEntryPrompt, ProgressMessage.PinEntryInProgress, ProgressMessage.RetryEnterNewPINPrompt,
                ProgressMessage.RetrytPinEntryPrompt, ProgressMessage.ValidateNewPINPrompt -> {
                    updateProgress(PoiDeviceProgressMessage.WAITING_FOR_PIN_ENTRY)
                }
                ProgressMessage.PinEntryFailed -> {
                    updateProgress(PoiDeviceProgressMessage.INVALID_PIN)
                }
                ProgressMessage.UpdatingFirmware -> {
                    s?.let {
                        // The extra text is read as done/total; for example "25/100" gives 25.0 /
                        // 100.0 = 0.25.
                        val split = s.split("/")
                        val percentComplete = split[0].toDouble() / split[1].toDouble()
                        fileWriteProgress?.invoke(percentComplete)
                    }
                }
                ProgressMessage.PleaseRemoveCard, ProgressMessage.RemoveCard, ProgressMessage.WaitCardFullRemoval -> {
                    sendRuaMessage(RuaMessage(PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED))
                }
                ProgressMessage.PleaseInsertCard, ProgressMessage.WaitChipCard, ProgressMessage.ContactlessTransactionRevertedToContact -> {
                    // When the extra text equals C00C, the chip-must-be-inserted message is shown
                    // first and waiting-for-card follows after a delay; otherwise waiting-for-card
                    // replaces the message unless a swipe error is showing, so that error stays
                    // visible.
                    if (s == "C00C") {
                        updateProgress(PoiDeviceProgressMessage.CHIP_CARD_MUST_BE_INSERTED, PoiDeviceProgressMessage.WAITING_FOR_CARD)
                    } else if (progressHelper.currentMessage != PoiDeviceProgressMessage.SWIPE_ERROR_TRY_AGAIN) {
                        updateProgress(PoiDeviceProgressMessage.WAITING_FOR_CARD)
                    }
                }
                ProgressMessage.PresentCardAgain, ProgressMessage.InsertOrSwipeCard, ProgressMessage.EnterCardNumberOrInsertOrSwipeCard,
                ProgressMessage.EnterCardNumberOrSwipeCard, ProgressMessage.WaitChipSwipeAndTap, ProgressMessage.WaitTapCard, ProgressMessage.WaitTapOther,
                ProgressMessage.WaitReinsertAll, ProgressMessage.WaitSwipeAndTap, ProgressMessage.WaitSwipeChipAndTapOther -> {
                    updateProgress(PoiDeviceProgressMessage.WAITING_FOR_CARD)
                }
                ProgressMessage.ReinsertCard, ProgressMessage.WaitReinsertChip -> {
                    updateProgress(PoiDeviceProgressMessage.CHIP_CARD_REINSERT_REQUIRED)
                    // A reinsert request means a card is still in the slot, so the flag is set
                    // even though no CardInserted code came.
                    isCardInserted = true
                }
                ProgressMessage.CardReadOkRemoveCard -> {
                    // Only display-capable readers mark the transaction as initiated on a
                    // successful read.
                    if (deviceConfig.canSupportDisplay()) {
                        hasInitiatedTransaction = true
                    }
                }
                ProgressMessage.ICCErrorSwipeCard, ProgressMessage.WaitingforCardSwipe, ProgressMessage.WaitSwipeCard, ProgressMessage.WaitFallbackSwipe -> {

                    // A brand-not-present fallback already chosen by UnknownAID is kept, so a
                    // later swipe prompt never downgrades it to a technical fallback.
                    if (fallbackMode != FallbackMode.BrandNotPresent) {
                        fallbackMode = FallbackMode.Technical
                        updateProgress(PoiDeviceProgressMessage.SWIPE_MAG_CARD)
                        logger.i("Attempting fallback after too many bad card inserts.")
                    }
                }
                ProgressMessage.WaitFallbackChip -> {
                    updateProgress(PoiDeviceProgressMessage.CONTACTLESS_APPLICATION_BLOCKED_PLEASE_INSERT, PoiDeviceProgressMessage.WAITING_FOR_CARD)
                }
                ProgressMessage.SwipeErrorReswipeMagStripe, ProgressMessage.WaitSwipeError -> {
                    updateProgress(PoiDeviceProgressMessage.SWIPE_ERROR_TRY_AGAIN, PoiDeviceProgressMessage.WAITING_FOR_CARD)
                }
                ProgressMessage.ContactlessInterfaceFailedTryContact -> {
                    updateProgress(PoiDeviceProgressMessage.CONTACTLESS_APPLICATION_BLOCKED_PLEASE_INSERT, PoiDeviceProgressMessage.WAITING_FOR_CARD)
                }
                ProgressMessage.WaitChipAndSwipe, ProgressMessage.WaitChipAndSwipeOther, ProgressMessage.WaitChipAndTapOther,
                ProgressMessage.WaitChipAndTap, ProgressMessage.WaitTapCardCollision, ProgressMessage.WaitTapAgain,
                ProgressMessage.ErrorReadingContactlessCard -> {
                    updateProgress(PoiDeviceProgressMessage.BAD_CONTACTLESS_READ, PoiDeviceProgressMessage.WAITING_FOR_CARD)
                }
                // An unrecognised application id forces brand-not-present fallback and a swipe
                // prompt, whatever the current fallback mode is.
                ProgressMessage.UnknownAID -> {
                    val fallback = FallbackMode.BrandNotPresent
                    fallbackMode = fallback
                    updateProgress(PoiDeviceProgressMessage.SWIPE_MAG_CARD)
                    logger.i("Unknown Appplication ID. Falling back to swipe since ${fallback.name}.")
                }
                ProgressMessage.CommandSent -> {
                    if (s != null) {
                        // Battery poll commands are not logged, because idle Bluetooth polling
                        // would repeat them on every poll.
                        val isNotBatteryPollCommand = !s.trimStart()
                            .startsWith("Command BatteryInfoWithChargingStatus")

                        if (isNotBatteryPollCommand) {
                            logger.d(s)
                        }
                    }
                }
                ProgressMessage.CardError -> {
                    updateProgress(PoiDeviceProgressMessage.SWIPE_ERROR_TRY_AGAIN)
                }
                ProgressMessage.CardInserted -> {
                    updateProgress(PoiDeviceProgressMessage.CARD_INSERT_DETECTED)
                    isCardInserted = true
                }
                ProgressMessage.SwipeDetected -> {
                    updateProgress(PoiDeviceProgressMessage.SWIPE_DETECTED)
                }
                ProgressMessage.TapDetected -> {
                    updateProgress(PoiDeviceProgressMessage.TAP_DETECTED)
                }
                ProgressMessage.CardRemoved -> {
                    isCardInserted = false
                    // If currently showing reinsert message due to a bad chip card insert, revert to waiting for card.
                    if (progressHelper.currentMessage == PoiDeviceProgressMessage.CHIP_CARD_REINSERT_REQUIRED) {
                        updateProgress(PoiDeviceProgressMessage.WAITING_FOR_CARD)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Reader set, AID lists and poll delay are copied from RuaConfig once in init and never change
     * afterwards.
     */
    private val readers: EnumSet<RuaConfiguredReader>
    private val aidPriorityList: List<String>
    private val debitAids: List<String>
    private val btDelaySeconds: Int

    val deviceConfig: DeviceConfiguration
    private val progressHelper: RuaProgressHelper

    // holds the various chip tags
    val chipTags: ChipTagHolder
    var isChipDeclined: Boolean = false

    var paymentOpts: PaymentOptions? = null

    /**
     * Switched to Technical or BrandNotPresent by onProgress and put back to NoFallback by
     * resetTransaction.
     */
    var fallbackMode: FallbackMode = FallbackMode.NoFallback

    /**
     * True from the moment a battery poll is sent; startIdlePollIfNeeded clears it, and
     * stopIdlePollIfNeeded waits briefly while it is set.
     */
    var isWaitingOnBtPoll: AtomicBoolean = AtomicBoolean(false)

    /**
     * Always the ISO code of Locale.ENGLISH, "en", regardless of the screen locale in the config.
     */
    val language: String

    init {

        this.deviceManager = ruaConfig.ruaDeviceManager
        this.transactionManager = deviceManager.transactionManager
        this.configurationManager = deviceManager.configurationManager
        this.keyPadControl = configurationManager.keypadControl
        this.displayControl = configurationManager.displayControl
        this.displayControlScreensText = DisplayControlScreensText(ruaConfig.screenLocale)
        this.doNotLogTags = KnownTagIds.getDoNotLogTags()
        this.progressHelper = RuaProgressHelper()
        this.readers = ruaConfig.readers
        this.aidPriorityList = ruaConfig.aidPriorityList
        this.debitAids = ruaConfig.debitAids
        this.btDelaySeconds = ruaConfig.bluetoothPollDelaySeconds

        // The reader set is checked before the swipe check, so an empty set gets the size error
        // rather than the swipe error.
        if (readers.isEmpty()) {
            throw PoiLibFailureException("Invalid argument: configuredReaders must have a size that exceeds zero.")
        }

        if (!isSwipeConfigured()) {
            throw PoiLibFailureException("Invalid Rua configuration: ${RuaConfiguredReader.SWIPE} must be configured.")
        }

        // DeviceConfiguration receives this context before language and chipTags are assigned, so
        // it must not read them while it is being constructed.
        this.deviceConfig = DeviceConfiguration(this)

        this.language = Locale.ENGLISH.language

        this.chipTags = ChipTagHolder()

        // These static SDK settings apply process-wide, not only to this context.
        RoamReaderUnifiedAPI.setProductionMode(true)
        RoamReaderUnifiedAPI.enableDebugLogging(false)
    }

    /**
     * Prepares the context for a new transaction. fallbackMode and hasInitiatedTransaction are
     * cleared before the disconnection check, so when it throws, those two are already reset and
     * the remaining fields keep their old values.
     */
    fun resetTransaction() {


        logger.d("Resetting context for new transaction!")
        this.fallbackMode = FallbackMode.NoFallback
        this.hasInitiatedTransaction = false
        if (hasReceivedDisconnectionEvent) {
            throw PoiLibFailureException("Device was removed!", 8004)
        }
        this.hasReceivedDisconnectionEvent = false
        this.hostResponseData = null
        this.isCardInserted = false
        this.paymentOpts = null
        this.isChipDeclined = false
        this.chipTags.clear()
        fileWriteProgress = null
        aidSelectionCallback = null
        isUserCancel = false
        forceContact = false
    }

    fun isContactConfigured() = readers.contains(RuaConfiguredReader.CONTACT)

    fun isContactlessConfigured() = readers.contains(RuaConfiguredReader.CONTACTLESS)

    fun isSwipeConfigured() = readers.contains(RuaConfiguredReader.SWIPE)

    /**
     * True when at least one of contact and contactless is configured; swipe is always present
     * after init.
     */
    fun isAnyEmvReaderConfigured() = isContactConfigured() || isContactlessConfigured()

    /**
     * True only when both contact and contactless are configured.
     */
    fun areAllEmvReadersConfigured() = isContactConfigured() && isContactlessConfigured()

    /**
     * Must be assigned before any device response arrives; sendRuaMessage on an unassigned
     * property throws UninitializedPropertyAccessException.
     */
    internal lateinit var ruaMessageInterface: (RuaMessage) -> Unit

    internal fun sendRuaMessage(message: RuaMessage) {

        this.ruaMessageInterface(message)
    }

    override fun onDeviceRemoved() {

        poiDeviceCallbacks?.deviceRemoved(ruaDevice)
    }

    /**
     * Without host response data no reversal is requested.
     */
    override fun requiresHostReversal(): Boolean = hostResponseData?.shouldReverseOnFailure() ?: false

    /**
     * Expects Parameter.EMVTLVData to hold a String; the cast throws otherwise. Parsed tags
     * accumulate in chipTags until resetTransaction clears them. The log is written before
     * determineCVM runs, so it shows the 9F34 value before any change.
     */
    fun deserializeTagLengthValueAndLog(deviceMessage: RuaMessage) {

        val tagLengthValueString = deviceMessage[Parameter.EMVTLVData] as String

        RuaTagDeserializer.deserializeTags(chipTags, tagLengthValueString)
        // log the parsed tags
        logger.v(
            ChipTagDebugger.getDebugString(
                chipTags.posTags,
                doNotLogTags
            )
        )

        determineCVM(deviceMessage, chipTags)
    }

    fun setProgressListener(listener: PoiDeviceProgressListener) {

        progressHelper.progressListener = listener
    }

    /**
     * Shows [progressMessage]; if [afterDelay] is given, it is shown after a delay.
     */
    fun updateProgress(progressMessage: PoiDeviceProgressMessage, afterDelay: PoiDeviceProgressMessage? = null) {

        // Without afterDelay the message replaces the current one at once; with it, progressHelper
        // shows progressMessage first and then afterDelay.
        if (afterDelay == null) {
            progressHelper.updateProgress(progressMessage)
        } else {
            progressHelper.updateMessageWithDelay(progressMessage, afterDelay)
        }
    }

    fun updateBatteryInfo(deviceMessage: RuaMessage) {

        // Messages other than a successful battery response are ignored, so this can be called for
        // every incoming message.
        if (deviceMessage.command() == Command.BatteryInfoWithChargingStatus &&
            deviceMessage.isSuccess()
        ) {
            val batteryLevel = deviceMessage[Parameter.BatteryLevel] as Int
            val isCharging = deviceMessage[Parameter.IsDeviceCharging] as Boolean
            // The current time is stored with the reading so its age can be judged later.
            val batteryInfo = RuaBatteryInfo(batteryLevel, isCharging, Date())

            this.ruaDevice.props.attachBatteryInfo(batteryInfo)
        }
    }

    /**
     * @throws PoiLibFailureException if there are no AIDs to choose from.
     */
    fun selectAid(aids: List<String>): String {
        // The outer loop walks the priority list, so priority order beats the order of aids; for
        // example, priorities ["B2"] and aids ["A1x", "B2y"] give "B2y", and with no prefix match
        // the result is "A1x".
        if (aids.isEmpty()) {
            throw PoiLibFailureException("Cannot select AID from empty list!")
        }

        // Go through preferred AIDs until one is found.
        aidPriorityList.forEach { priorityAid ->
            aids.forEach { aid ->
                if (aid.startsWith(priorityAid)) {
                    return aid
                }
            }
        }

        // If non found, go with the first AID in the list.
        return aids.first()
    }

    fun startIdlePollIfNeeded() {

        // Idle polling applies only to Bluetooth readers; other connection types return without
        // scheduling anything.
        if (this.ruaDevice.props.connectionType == PoiDeviceConnectionType.BLUETOOTH) {

            // Cleared before scheduling so that the first scheduled poll can send its request.
            isWaitingOnBtPoll.set(false)

            // A delay of zero or less turns idle polling off.
            if (btDelaySeconds <= 0) {

                logger.i("Will not poll attached bluetooth device because delay is <= 0.")
                return
            }

            logger.i("Starting BT polling in IDLE state.")

            // send the get battery command after a time specified by the integration
            progressHelper.startIdlePoll(btDelaySeconds.toLong()) {

                // A new battery request is sent only while no earlier one is marked outstanding,
                // so overlapping scheduled runs do not stack requests.
                if (isWaitingOnBtPoll.compareAndSet(false, true)) {
                    deviceManager.getBatteryLevelWithChargingStatus(ruaMessageResponseHandler)
                }
            }
        }
    }

    /**
     * Uses the same cancelScheduledJobs call as stopPendingFailureAction. If a battery poll is
     * still marked outstanding, the calling thread blocks for one second so its response can be
     * handled before the next step.
     */
    fun stopIdlePollIfNeeded() {

        if (this.ruaDevice.props.connectionType == PoiDeviceConnectionType.BLUETOOTH) {

            logger.i("Stopping BT polling when transitioning from IDLE state.")
            progressHelper.cancelScheduledJobs()
            if (isWaitingOnBtPoll.get()) {
                logger.d("Adding small delay to make sure we finish processing battery poll.")
                Thread.sleep(1000)
            }
        }
    }

    /**
     * Hands the timeout and action to progressHelper, which schedules the action;
     * stopPendingFailureAction cancels it through cancelScheduledJobs.
     */
    fun setPendingFailureAction(timeout: Long, failureAction: () -> Unit) {

        progressHelper.setPendingFailureAction(timeout, failureAction)
    }

    fun stopPendingFailureAction() {

        progressHelper.cancelScheduledJobs()
    }

    /**
     * Checks if the card is a debit card; always `false` when PIN entry isn't supported.
     * @param cardAid The application identifier.
     * @return `true` if the card is a debit card.
     */
    fun isDebit(cardAid: String): Boolean {
        // Matching is by prefix, so debit AID "A1" marks card AID "A1234" as debit; devices
        // without PIN support never report debit.
        if (canSupportPin()) {
            for (debitAid in debitAids) {
                if (cardAid.startsWith(debitAid)) {
                    return true
                }
            }
        }
        return false
    }

    fun updateDisplay(screen: DisplayControlScreens): Boolean {
        var didUpdateDisplay = false
        if (canSupportDisplay()) {
            didUpdateDisplay = true
            // Writes the localized screen text at position 1,1 as hex-encoded UTF-8 bytes. The
            // non-null assertion relies on canSupportDisplay being true only when a display
            // control exists, and the return value shows whether a write was sent.
            displayControl!!.writeText(
                1, 1,
                DisplayTextCharset.EMVL1,
                com.valrefen.poilib.util.Hex.encode(displayControlScreensText.getLocalizedText(screen).toByteArray()),
                ruaMessageResponseHandler)
        }

        return didUpdateDisplay
    }

    fun addDelay(millis: Int) {
        try {
            // An interrupt ends the delay early and only logs a warning.
            Thread.sleep(millis.toLong())
        } catch (e: InterruptedException) {
            logger.w("Sleep on add delay was broken!")
        }
    }

    /**
     * Only the five listed device types count as supported; every other type returns false.
     */
    fun deviceSupported(): Boolean = when (deviceManager.type) {
        DeviceType.RP450c,
        DeviceType.RP45BT,
        DeviceType.RP45USB,
        DeviceType.MOBY5500,
        DeviceType.MOBY8500 -> true
        else -> false
    }

    /**
     * canSupportPin, canSupportDisplay and getConfigDir delegate to DeviceConfiguration, which
     * holds the per-model capabilities.
     */
    fun canSupportPin() = deviceConfig.canSupportPin()

    fun canSupportDisplay() = deviceConfig.canSupportDisplay()

    fun getConfigDir() = deviceConfig.getConfigDir(applicationContext)

    /**
     * Sets a flag when either the CVM result byte has bit 0x02 or the contactless information byte
     * has bit 0x01, and if set, rewrites the first byte of the 9F34 chip tag.
     */
    private fun determineCVM(deviceMessage: RuaMessage, chipTags: ChipTagHolder) {

        // NOTE: do we actually need to check the ContactlessInformationOut tag or even the contactless information param???
        var cvmResultBits = false
        (deviceMessage.data[Parameter.CVMOUTresult] as String?)?.let {
            // At least two hex digits are needed to yield one byte; a single digit is skipped, and
            // an odd length above one fails the even-length check in decodeHex.
            if (it.length > 1) {
                val cvmBits = decodeHex(it)
                // Only the first byte is tested; for example "03" gives 0x03 and 0x03 and 0x02
                // equals 0x02, so the flag becomes true.
                cvmResultBits = cvmBits[0] and 0x02.toByte() == 0x02.toByte()
            }
        }

        (deviceMessage.data[Parameter.ContactlessInformationOut] as String?)?.let {
            if (it.length > 1) {
                val cvmBits = decodeHex(it)
                // This check can only set the flag; it never clears a result already found from
                // the CVM result byte.
                if (cvmBits[0] and 0x01.toByte() == 0x01.toByte()) {
                    cvmResultBits = true
                }
            }
        }

        if (cvmResultBits) {
            // CVM Results tag (9F34)
            chipTags[0x9F34]?.let {
                if (it.value.isNotEmpty()) {
                    // The first byte of the existing 9F34 value is overwritten in place with
                    // decimal 30; a missing or empty tag is left unchanged.
                    it.value[0] = 30.toByte()
                }
            }
        }

    }

    /**
     * Converts a string of hex digit pairs to bytes.
     */
    private fun decodeHex(s: String): ByteArray {
        // For example "1E02" becomes the bytes 0x1E and 0x02; an odd length fails this check with
        // IllegalStateException, and a non-hex pair throws NumberFormatException from toInt.
        check(s.length % 2 == 0) { "Must have an even length" }

        return s.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
    }
}
