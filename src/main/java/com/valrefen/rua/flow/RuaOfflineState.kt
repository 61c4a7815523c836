/*
 * Brings a card reader from idle to ready while no lane is open. An open-lane or device-info
 * request starts a chain of device commands. Each reply arrives in handleDeviceMessage, which uses
 * the current status to pick and send the next command. The status always names the step whose
 * reply is awaited. Steps that do not apply are passed over by skipToNextStep, which runs the next
 * step at once without waiting. A device-info request stops once the capabilities are read. An
 * open-lane request goes on to load AIDs, public keys, DOLs and display options, then hands over
 * to RuaOnlineState. Polling, reboot and file-write requests take short side paths. A failed
 * version read, a cancelled capabilities read or a DOL error each get one retry before failing.
 */
package com.valrefen.rua.flow

import com.valrefen.poilib.PoiDeviceProgressMessage.IDLE
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType.CANCEL
import com.valrefen.poilib.PosRequestMessageType.CLOSE_LANE
import com.valrefen.poilib.PosRequestMessageType.DEVICE_INFO
import com.valrefen.poilib.PosRequestMessageType.FILE_WRITE
import com.valrefen.poilib.PosRequestMessageType.OPEN_LANE
import com.valrefen.poilib.PosRequestMessageType.POLL_DEVICE
import com.valrefen.poilib.PosRequestMessageType.REBOOT
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE
import com.valrefen.poilib.flow.RequestCompletePoiEvent.ResultType.POLL_COMPLETE
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.ROAM_SDK_VERSION
import com.valrefen.rua.data.DeviceTerminalCapabilities
import com.valrefen.rua.data.ReaderVersionInfo
import com.valrefen.rua.flow.RuaOfflineState.Status.*
import com.valrefen.rua.log
import com.valnetia.roamreaderunifiedapi.ConfigurationManager
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption
import com.valnetia.roamreaderunifiedapi.constants.Command.BatteryInfoWithChargingStatus
import com.valnetia.roamreaderunifiedapi.constants.Command.ReadCapabilities
import com.valnetia.roamreaderunifiedapi.constants.Command.ResetDevice
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier
import com.valnetia.roamreaderunifiedapi.data.PublicKey

internal class RuaOfflineState(context: RuaContext) : RuaAbstractState(context) {
    /**
     * Apart from INACTIVE and POLLING, each value names the device step whose reply is awaited.
     * The order of steps is set by the branches of nextDeviceMessage, not by this declaration
     * order, though the two currently match.
     */
    enum class Status {
        INACTIVE,
        POLLING,
        READING_VERSION,
        GETTING_DEVICE_STATS,
        READ_KSN_INFO,
        READING_DEVICE_CAPABILITIES,
        CLEARING_APPLICATION_IDS,
        CLEARING_PUBLIC_KEYS,
        SUBMITTING_APP_IDS_CONTACT,
        SUBMITTING_APP_IDS_CLESS,
        SUBMITTING_PUBLIC_KEY,
        SETTING_AMOUNT_DOL_CONTACT,
        SETTING_ONLINE_DOL_CONTACT,
        SETTING_RESPONSE_DOL_CONTACT,
        SETTING_ONLINE_DOL_CLESS,
        SETTING_RESPONSE_DOL_CLESS,
        SETTING_TRANSACTION_CONFIG_CLESS,
        ENABLING_CLESS,
        SET_AID_SELECTION,
        SET_USER_INTERFACE_OPTIONS
    }

    /**
     * Set by the first DOL error and never cleared in this instance, so a second DOL error resets
     * the device instead of restarting. getErrorState builds a new instance, where it starts false
     * again.
     */
    private var hasAttemptedRecovery = false
    /**
     * Read by nextDeviceMessage to decide what a reply means. It goes back to INACTIVE when a
     * sequence ends, when a poll finishes, or when the device is removed or reset.
     */
    var status: Status = INACTIVE

    /**
     * True for OPEN_LANE and false for DEVICE_INFO. Checked once the capabilities are read, to
     * decide whether to stop there or go on configuring the reader.
     */
    private var goToOnlineState: Boolean = false

    /**
     * Created in initializeDeviceConfiguration after the capabilities reply. Each submit call
     * takes one item, so each reply moves one element further. A submit before that step would hit
     * an uninitialized lateinit property.
     */
    private lateinit var publicKeyIterator: Iterator<PublicKey>
    private lateinit var contactAidIterator: Iterator<ApplicationIdentifier>
    private lateinit var clessAidIterator: Iterator<ApplicationIdentifier>
    private var configurationManager: ConfigurationManager
    /**
     * Each allows one resend. The version flag is cleared in initializeDevice and the capabilities
     * flag just before the capabilities request, so every new sequence gets a fresh retry.
     */
    private var attemptedReadVersionReplay = false
    private var attemptedCapabilitiesReplay = false

    init {
        configurationManager = context.configurationManager
        context.logger.d("Transitioned back into RuaOfflineState")
    }

    /**
     * A failure replaces this state with a new instance, so the retry flags, recovery flag and
     * status start over from their initial values.
     */
    override fun getErrorState(): RuaOfflineState {
        return RuaOfflineState(context)
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            // Both requests run the same start-up sequence. Only goToOnlineState differs, which
            // decides at the capabilities step whether to emit DEVICE_INFO_COMPLETE or keep
            // configuring.
            OPEN_LANE, DEVICE_INFO -> {
                goToOnlineState = posMessage.type == OPEN_LANE
                initializeDevice()
            }
            POLL_DEVICE -> pollDevice()
            // A close request only produces an info event. Any status other than INACTIVE, polling
            // included, gets the opening-the-lane message.
            CLOSE_LANE -> sendInfoEventAndLog(
                if (status == INACTIVE) "Lane already closed."
                else "Ignoring close lane request while opening the lane."
            )
            CANCEL -> sendInfoEventAndLog("Ignoring cancel event.")
            FILE_WRITE -> {
                // This state does no file work itself. The request is passed on, and
                // RuaFileWriteState takes over with the false argument as given.
                passPosRequestMessageToNextState(posMessage)
                setNextState(RuaFileWriteState(context, false))
            }
            // The reset reply comes back through handleDeviceMessage as a ResetDevice command,
            // which sets the status to INACTIVE.
            REBOOT -> context.configurationManager.resetDevice(context.ruaMessageResponseHandler)
            else -> super.handlePosMessage(posMessage)
        }
        // Logged after every request, including ignored ones.
        logStatus(status.name)
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        deviceMessage.log(logger)
        // After a resend this returns early, so the failed reply is neither thrown as an error nor
        // fed to nextDeviceMessage.
        if (attemptErrorResends(deviceMessage)) return
        // Poll replies skip the error check, so an unavailable device becomes an ErrorPoiEvent
        // instead of an exception. Battery replies arriving outside polling also skip it and are
        // then dropped below.
        if (status != POLLING && deviceMessage.command() != BatteryInfoWithChargingStatus) {
            deviceMessage.throwExceptionIfError(context, this)
        }
        // A DOL error restarts or resets instead of advancing the step, and the status assignment
        // below is skipped.
        if (deviceMessage.isDolCommandError()) {
            dolRecovery()
            return
        }
        status = when {
            // Keeping the same status means a cancel reply does not advance the sequence.
            deviceMessage.isCancelResponse() -> {
                sendInfoEventAndLog("Ignoring cancel request in offline state.")
                status
            }
            deviceMessage.isDeviceRemovedResponse() -> {
                handleDeviceRemovedEvent()
                INACTIVE
            }
            deviceMessage.command() == BatteryInfoWithChargingStatus -> {
                // Only a reply received while POLLING completes the poll. A reply arriving once
                // the status has moved on is logged and dropped.
                if (status == POLLING) {
                    // Stops the timeout armed in pollDevice so it does not fire after a real
                    // reply.
                    context.stopPendingFailureAction()
                    setEvent(
                        if (!deviceMessage.isSuccess()) {
                            // Code 3120 is reported when the battery reply is not a success.
                            ErrorPoiEvent("Device is unavailable", 3120)
                        } else {
                            context.updateBatteryInfo(deviceMessage)
                            RequestCompletePoiEvent(POLL_COMPLETE, "Device is available")
                        }
                    )
                    INACTIVE
                } else {
                    logger.i("Ignoring late polling response!")
                    status
                }
            }
            deviceMessage.command() == ResetDevice -> {
                deviceMessage.log(context.logger)
                INACTIVE
            }
            else -> nextDeviceMessage(deviceMessage)
        }
        logStatus(status.name)
    }

    /**
     * Starts only from INACTIVE. The first command is the version read; its reply leads to the
     * statistics request, then the KSN, then the capabilities.
     */
    private fun initializeDevice() {
        if (status == INACTIVE) {
            logger.i("Using Ingenico RUA SDK: ${ROAM_SDK_VERSION}")
            // Gives this new sequence one fresh version-read resend.
            attemptedReadVersionReplay = false
            configurationManager.readVersion(context.ruaMessageResponseHandler)
            status = READING_VERSION
        } else {
            sendInfoEventAndLog("Ignoring open lane request while opening the lane.")
        }
    }

    /**
     * Sends a battery request and arms a timeout that feeds FAILED_POLL_MSG into the same response
     * handler. A device that never answers still produces a message for handleDeviceMessage.
     */
    private fun pollDevice() {
        if (status != INACTIVE) {
            logger.i("Ignoring poll request while in status: ${status.name}")
        } else {
            status = POLLING
            context.deviceManager.getBatteryLevelWithChargingStatus(context.ruaMessageResponseHandler)
            context.setPendingFailureAction(10L) {
                context.ruaMessageResponseHandler.onResponse(FAILED_POLL_MSG)
            }
        }
    }

    /**
     * Runs on each contactless AID reply, and once through skipToNextStep when the contact AIDs
     * are done. It sends the next contactless AID or, when none remain, starts the public keys.
     */
    private fun continueClessAidsSubmit(): Status {
        if (!context.deviceSupported()) {
            throw PoiLibFailureException("Unsupported device type: ${context.deviceManager.type}")
        }
        // Submit the next contactless AID; once none are left, move on to the public keys
        if (!context.isContactlessConfigured() || !submitClessAids()) {
            // With any EMV reader configured, at least one public key is required, so an empty key
            // list throws instead of going on.
            if (context.isAnyEmvReaderConfigured()) {
                if (!submitPublicKey()) {
                    throw PoiLibFailureException("No public keys submitted.")
                }
                return SUBMITTING_PUBLIC_KEY
            } else {
                // Without EMV the key step is passed over, and continueSubmitPublicKey goes
                // straight to the amount DOL step.
                return skipToNextStep(SUBMITTING_PUBLIC_KEY)
            }
        }
        return SUBMITTING_APP_IDS_CLESS
    }

    /**
     * Runs on each contact AID reply and returns the step whose reply is awaited next.
     */
    private fun continueContactAidsSubmit(): Status {
        if (!context.deviceSupported()) {
            throw PoiLibFailureException("Unsupported device type: ${context.deviceManager.type}")
        }
        // Submit the next contact AID; once none are left, move on to the contactless AIDs
        if (!context.isContactConfigured() || !submitContactAids()) {
            // An empty contactless list goes straight on, as no command was sent to reply to.
            if (context.isContactlessConfigured()) {
                // For example, with two contactless AIDs the first is sent here and the status
                // becomes SUBMITTING_APP_IDS_CLESS; the second goes out on its reply.
                return if (submitClessAids()) SUBMITTING_APP_IDS_CLESS else skipToNextStep(SUBMITTING_APP_IDS_CLESS)
            } else {
                // Without contactless this goes on to the public keys, as the contactless path
                // does once its AIDs are sent.
                return skipToNextStep(SUBMITTING_APP_IDS_CLESS)
            }
        }
        return SUBMITTING_APP_IDS_CONTACT
    }

    /**
     * Last contactless step; its reply leads to the AID selection flag.
     */
    private fun enableContactless(): Status {
        if (context.isContactlessConfigured()) {
            context.configurationManager.enableContactless(context.ruaMessageResponseHandler)
            return ENABLING_CLESS
        } else {
            return skipToNextStep(ENABLING_CLESS)
        }
    }

    /**
     * Each contactless step sends its command only when contactless is configured. With
     * contactless off, the contact response DOL reply passes through setClessOnlineDOL,
     * setClessResponseDOL, setClessTransactionOptions and enableContactless with no reply awaited.
     * The AID selection flag is then the next command, if the device has a display.
     */
    private fun setClessOnlineDOL(): Status {
        if (context.isContactlessConfigured()) {
            context.configurationManager.setContactlessOnlineDOL(context.deviceConfig.onlineDataObjectListCless,
                    context.ruaMessageResponseHandler)
            return SETTING_ONLINE_DOL_CLESS
        } else {
            return skipToNextStep(SETTING_ONLINE_DOL_CLESS)
        }
    }

    private fun setClessResponseDOL(): Status {
        if (context.isContactlessConfigured()) {
            context.configurationManager.setContactlessResponseDOL(context.deviceConfig.responseDataObjectListCless,
                    context.ruaMessageResponseHandler)
            return SETTING_RESPONSE_DOL_CLESS
        } else {
            return skipToNextStep(SETTING_RESPONSE_DOL_CLESS)
        }
    }

    private fun setClessTransactionOptions(): Status {
        if (context.isContactlessConfigured()) {
            val clessTransactionOptions = context.deviceConfig.clessTransactionOptions
            // Every option comes from deviceConfig.clessTransactionOptions and is passed in the
            // order this call takes. The reply moves on to enableContactless.
            context.configurationManager.configureContactlessTransactionOptions(clessTransactionOptions.isCvmSupported,
                    clessTransactionOptions.isAmexSupported,
                    clessTransactionOptions.enableCryptogram17,
                    clessTransactionOptions.enableOnlineCryptogram,
                    clessTransactionOptions.enableOnline,
                    clessTransactionOptions.enableMagStripe,
                    clessTransactionOptions.enableMagChip,
                    clessTransactionOptions.enableQVSDC,
                    clessTransactionOptions.enableMSD,
                    clessTransactionOptions.isDPASEmvSupported,
                    clessTransactionOptions.isDPASMsrSupported,
                    clessTransactionOptions.contactlessOutcomeDisplayTime,
                    clessTransactionOptions.disableDiscoverIssuerScript,
                    context.ruaMessageResponseHandler)
            return SETTING_TRANSACTION_CONFIG_CLESS
        }
        return skipToNextStep(SETTING_TRANSACTION_CONFIG_CLESS)
    }

    private fun setContactOnlineDOL(): Status {
        if (context.isContactConfigured()) {
            // The contact path repeats the device support check before its first DOL command.
            if (!context.deviceSupported()) {
                throw PoiLibFailureException("Unsupported device type: ${context.deviceManager.type}")
            }
            context.configurationManager.setOnlineDOL(context.deviceConfig.onlineDataObjectListContact,
                    context.ruaMessageResponseHandler)
            return SETTING_ONLINE_DOL_CONTACT
        } else {
            return skipToNextStep(SETTING_ONLINE_DOL_CONTACT)
        }
    }

    private fun setContactResponseDOL(): Status {
        if (context.isContactConfigured()) {
            context.configurationManager.setResponseDOL(context.deviceConfig.responseDataObjectListContact,
                    context.ruaMessageResponseHandler)
            return SETTING_RESPONSE_DOL_CONTACT
        } else {
            return skipToNextStep(SETTING_RESPONSE_DOL_CONTACT)
        }
    }

    /**
     * Gives the configuration manager the same DOL lists that were sent to the reader, with no
     * response handler passed. It runs only from transitionToOnline, just before the online state
     * is set.
     */
    private fun setExpectedDOLs() {
        if (context.isContactConfigured()) {
            context.configurationManager.setExpectedAmountDOL(context.deviceConfig.amountDataObjectListContact)
            context.configurationManager.setExpectedOnlineDOL(context.deviceConfig.onlineDataObjectListContact)
            context.configurationManager.setExpectedResponseDOL(context.deviceConfig.responseDataObjectListContact)
        }

        if (context.isContactlessConfigured()) {
            context.configurationManager.setExpectedContactlessOnlineDOL(context.deviceConfig.onlineDataObjectListCless)
            context.configurationManager.setExpectedContactlessResponseDOL(context.deviceConfig.responseDataObjectListCless)
        }
    }

    /**
     * Returns true when a command was resent, telling handleDeviceMessage to drop this reply. A
     * second failure of the same kind throws with code 3121.
     */
    private fun attemptErrorResends(message: RuaMessage): Boolean {
        val isError = !message.isSuccess()
        // Only a cancel-type error to ReadCapabilities is retried. Other capability errors fall
        // through to the normal error check.
        if (status == READING_DEVICE_CAPABILITIES && isError && message.command() == ReadCapabilities &&
                        message.isCancelResponse()) {
            if (attemptedCapabilitiesReplay) {
                throw PoiLibFailureException(
                        "Cannot do device capabilities call. " +
                                "Please try reconnecting the device!", 3121)
            }
            logger.w("Got cancellation on device capabilities call. " +
                    "Likely the device was disconnected earlier during a transaction!")
            attemptedCapabilitiesReplay = true
            configurationManager.getDeviceCapabilities(context.ruaMessageResponseHandler)
            return true
        } else if (status == READING_VERSION && isError) {
            if (attemptedReadVersionReplay) {
                throw PoiLibFailureException(
                        "Cannot do device read version call. " +
                                "Please try reconnecting the device!", 3121)
            }
            configurationManager.readVersion(context.ruaMessageResponseHandler)
            attemptedReadVersionReplay = true
            return true
        }
        return false
    }

    /**
     * Maps the step that just finished to the next one. The branch starts the next step and
     * returns the status to wait on. A null message comes only from skipToNextStep, which never
     * passes the statuses whose branches read the message.
     */
    private fun nextDeviceMessage(message: RuaMessage?): Status {
        return when (status) {
            READING_VERSION -> {
                handleReaderVersionInfo(message!!)
                getDeviceStatistics()
            }
            GETTING_DEVICE_STATS -> retrieveKSN()
            READ_KSN_INFO -> {
                logger.i("KSN: ${message!!.data[Parameter.KSN]}")
                // Clears the capabilities retry flag just before the request it guards.
                attemptedCapabilitiesReplay = false
                getDeviceCapabilities()
            }
            READING_DEVICE_CAPABILITIES -> {
                handleDeviceCapabilities(message!!)
                // The iterators must exist before handleDeviceCapabilitiesComplete, since the
                // open-lane path soon submits AIDs and keys from them.
                initializeDeviceConfiguration()
                handleDeviceCapabilitiesComplete()
            }
            CLEARING_APPLICATION_IDS -> clearPublicKeys()
            CLEARING_PUBLIC_KEYS -> beginAidSubmit()
            SUBMITTING_APP_IDS_CONTACT -> continueContactAidsSubmit()
            SUBMITTING_APP_IDS_CLESS -> continueClessAidsSubmit()
            SUBMITTING_PUBLIC_KEY -> continueSubmitPublicKey()
            SETTING_AMOUNT_DOL_CONTACT -> setContactOnlineDOL()
            SETTING_ONLINE_DOL_CONTACT -> setContactResponseDOL()
            SETTING_RESPONSE_DOL_CONTACT -> setClessOnlineDOL()
            SETTING_ONLINE_DOL_CLESS -> setClessResponseDOL()
            SETTING_RESPONSE_DOL_CLESS -> setClessTransactionOptions()
            SETTING_TRANSACTION_CONFIG_CLESS -> enableContactless()
            ENABLING_CLESS -> setAidSelection()
            SET_AID_SELECTION -> setUserInterfaceOptions()
            SET_USER_INTERFACE_OPTIONS -> transitionToOnline()
            else -> {
                // Reached by replies in INACTIVE or POLLING that none of the earlier checks in
                // handleDeviceMessage took.
                handleUnknownMessageEvent(message!!)
                status
            }
        }
    }

    /**
     * On the first DOL error the sequence restarts from the version read, with goToOnlineState
     * kept, so an open-lane request still ends online. On a second error the device is reset and
     * reported removed, and the status is left as it was.
     */
    private fun dolRecovery() {
        if (!hasAttemptedRecovery) {
            hasAttemptedRecovery = true
            context.logger.e("DOL error. Trying to recover")
            // initializeDevice only starts from INACTIVE, so the status is forced there first.
            status = INACTIVE
            initializeDevice()
        } else {
            context.logger.e("Device can not configure DOL and needs to be reset")
            context.configurationManager.resetDevice(context.ruaMessageResponseHandler)
            context.onDeviceRemoved()
        }
    }

    private fun handleReaderVersionInfo(message: RuaMessage) {
        // The raw parameter value is turned into text, parsed into ReaderVersionInfo and attached
        // to the device props.
        val readerVersion = message.data[Parameter.ReaderVersionInfo].toString()
        val version = ReaderVersionInfo.parse(readerVersion)
        context.ruaDevice.props.attachDeviceData(version)
    }

    private fun getDeviceStatistics(): Status {
        context.deviceManager.getDeviceStatistics(context.ruaMessageResponseHandler)
        return GETTING_DEVICE_STATS
    }

    private fun retrieveKSN(): Status {
        configurationManager.retrieveKSN(context.ruaMessageResponseHandler)
        return READ_KSN_INFO
    }

    private fun getDeviceCapabilities(): Status {
        configurationManager.getDeviceCapabilities(context.ruaMessageResponseHandler)
        return READING_DEVICE_CAPABILITIES
    }

    private fun handleDeviceCapabilities(message: RuaMessage) {
        // store the device capabilities on the device props
        val terminalCapabilities = message.data[Parameter.TerminalCapabilities]
        // Stored as a DeviceTerminalCapabilities built from the text form of the parameter.
        val deviceTerminalCapabilities = DeviceTerminalCapabilities(terminalCapabilities.toString())
        context.ruaDevice.props.capabilities = deviceTerminalCapabilities
        logger.i("Device capabilities: $terminalCapabilities")
    }

    private fun initializeDeviceConfiguration() {
        // Loads the configuration first, then takes fresh iterators over the public keys and the
        // contact and contactless AID lists. A restart after a DOL error gets new iterators here,
        // starting again from the first item.
        context.deviceConfig.initializeConfiguration(context.applicationContext, context)
        publicKeyIterator = context.deviceConfig.publicKeys.iterator()
        contactAidIterator = context.deviceConfig.applicationIdsContact.iterator()
        clessAidIterator = context.deviceConfig.applicationIdsCless.iterator()
    }

    /**
     * For a device-info request the sequence ends here with DEVICE_INFO_COMPLETE. For open lane it
     * goes on by clearing the stored AIDs, then the public keys, before any are submitted.
     */
    private fun handleDeviceCapabilitiesComplete(): Status {
        return if (goToOnlineState) {
            clearAIDSList()
        } else {
            setEvent(RequestCompletePoiEvent(DEVICE_INFO_COMPLETE, null))
            return INACTIVE
        }
    }

    private fun clearAIDSList(): Status {
        configurationManager.clearAIDSList(context.ruaMessageResponseHandler)
        return CLEARING_APPLICATION_IDS
    }

    private fun clearPublicKeys(): Status {
        configurationManager.clearPublicKeys(context.ruaMessageResponseHandler)
        return CLEARING_PUBLIC_KEYS
    }

    /**
     * Runs on the public-key clear reply. With contact configured it sends the first contact AID;
     * otherwise it goes to the contactless AIDs through continueContactAidsSubmit.
     */
    private fun beginAidSubmit(): Status {
        if (context.isContactConfigured()) {
            if (!context.deviceSupported()) {
                throw PoiLibFailureException("Unsupported device type: ${context.deviceManager.type}")
            }
            return if (submitContactAids()) SUBMITTING_APP_IDS_CONTACT else skipToNextStep(SUBMITTING_APP_IDS_CONTACT)
        } else {
            return skipToNextStep(SUBMITTING_APP_IDS_CONTACT)
        }
    }

    private fun continueSubmitPublicKey(): Status {
        // This local status shadows the field. It stays SUBMITTING_PUBLIC_KEY while keys remain
        // and becomes the amount DOL step once they run out. With two keys,
        // continueClessAidsSubmit sends the first and this sends the second on its reply. The
        // third call finds none and sends the amount DOL.
        var status = SUBMITTING_PUBLIC_KEY
        if (!context.isAnyEmvReaderConfigured() || !submitPublicKey()) {
            status = setContactAmountDOL()
        }
        return status
    }

    private fun setContactAmountDOL(): Status {
        if (context.isContactConfigured()) {
            configurationManager.setAmountDOL(context.deviceConfig.amountDataObjectListContact,
                    context.ruaMessageResponseHandler)
            return SETTING_AMOUNT_DOL_CONTACT
        } else {
            return skipToNextStep(SETTING_AMOUNT_DOL_CONTACT)
        }
    }

    /**
     * Sent only when the device can display, with fixed argument values passed as they stand. Its
     * reply ends the sequence through transitionToOnline.
     */
    private fun setUserInterfaceOptions(): Status {
        if (context.canSupportDisplay()) {
            // configure the device user interface
            configurationManager.setUserInterfaceOptions(30,
                    LanguageCode.ENGLISH,
                    0.toByte(),
                    1.toByte(),
                    context.ruaMessageResponseHandler)
            return SET_USER_INTERFACE_OPTIONS
        } else {
            return skipToNextStep(SET_USER_INTERFACE_OPTIONS)
        }
    }

    /**
     * PinPad is chosen when the device supports PIN entry, External otherwise. A device without a
     * display skips both this and the interface options step and goes straight online.
     */
    private fun setAidSelection(): Status {
        if (context.canSupportDisplay()) {
            configurationManager.setApplicationSelectionFlag(
                    if (context.canSupportPin()) ApplicationSelectionOption.PinPad else ApplicationSelectionOption.External,
                    context.ruaMessageResponseHandler)
            return SET_AID_SELECTION
        } else {
            return skipToNextStep(SET_AID_SELECTION)
        }
    }

    /**
     * Returns INACTIVE so this instance rests idle once RuaOnlineState is set.
     */
    private fun transitionToOnline(): Status {
        setExpectedDOLs()
        setNextState(RuaOnlineState(context, true))
        context.updateProgress(IDLE)
        return INACTIVE
    }

    /**
     * Marks the given step as done and runs the branch that would follow its reply, recursing
     * until a step sends a command or the sequence ends. The final status travels back to
     * handleDeviceMessage, which stores it.
     */
    private fun skipToNextStep(status: Status): Status {
        this.status = status
        return nextDeviceMessage(null)
    }

    /**
     * Returns true only when a command went out, so the caller waits for its reply. False means
     * the list is used up and the caller must move on.
     */
    private fun submitPublicKey(): Boolean {
        if (publicKeyIterator.hasNext()) {
            val key = publicKeyIterator.next()
            context.logger.d("Submitting Public Key. RID: ${key.getRid()}. Checksum ${key.getChecksum()}. Index ${key.getCAPublicKeyIndex()}. Exponent ${key.getExponentOfPublicKey()}")
            configurationManager.submitPublicKey(key, context.ruaMessageResponseHandler)
            return true
        }
        return false
    }

    private fun submitContactAids(): Boolean {
        if (contactAidIterator.hasNext()) {
            val key = contactAidIterator.next()
            context.logger.d("Submitting Contact AID ${key.getAID()}")
            // Each AID is sent alone in a one-element set, so every AID gets its own reply and
            // step.
            configurationManager.submitAIDList(setOf(key), context.ruaMessageResponseHandler)
            return true
        }
        return false
    }

    private fun submitClessAids(): Boolean {
        if (clessAidIterator.hasNext()) {
            val key = clessAidIterator.next()
            context.logger.d("Submitting Cless AID: ${key.getAID()},  RID: ${key.getRID()}, App Selection Flag: ${key.getApplicationSelectionFlags()}, tlvData: ${key.getTLVData()}")
            configurationManager.submitContactlessAIDList(setOf(key), context.ruaMessageResponseHandler)
            return true
        }
        return false
    }
}
