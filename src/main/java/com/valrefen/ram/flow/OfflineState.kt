/*
 * Drives a RAM device while the lane is closed. Each POS request that needs the device picks a
 * PostInitAction and starts an initialization; each device reply in handleDeviceMessage then sends
 * the next command, and status records which step is in flight. The full open-lane chain is
 * Initialize, StopIdleScreen, a loading text, the RAMCONFIG.INI read, Display.Clear, SetDateTime,
 * capabilities, version, the EMV config file, five ConfigureDol steps, the encryption mode, AID
 * auto-select and the prompt files, and it ends in OnlineState. Config, file write, file listing
 * and EMV config requests hand their message to other states. A failed config file read falls back
 * to other file names or to defaults.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.util.ByteScanner
import com.valrefen.ram.EmvConfigData
import com.valrefen.ram.RamConfig
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamPromptFile
import com.valrefen.ram.RamReadHandler
import com.valrefen.ram.RamStatus
import com.valrefen.ram.ip.IpRamDeviceProperties
import com.valrefen.ram.usb.UsbRamDeviceProperties
import java.nio.charset.Charset
import java.util.Date

@Suppress("unused")
const val PROMPT_PREFIX = "PROMPT."

const val RAMCONFIG_FILENAME = "RAMCONFIG.INI"
const val EMVCONFIG_INI_FILENAME = "EMV.INI"
const val EMVCONFIG_XML_FILENAME = "EMVCONFIG.XML"

/**
 * clearScreenOnInit makes init run a screen reset even when no reader is active, and
 * sendLaneClosedInit decides whether init reports the lane as closed; getErrorState builds an
 * instance with true and false for these.
 */
class OfflineState(
    context: RamContext,
    private val clearScreenOnInit: Boolean = false,
    private val sendLaneClosedInit: Boolean = true,
) : AbstractRamState(context) {

    /**
     * The step of the chain now running; INACTIVE means none is running, and runInitialization,
     * REBOOT and DEVICE_FILES_INFO only send commands in that status.
     */
    private var status = Status.INACTIVE

    /**
     * Chosen by runInitialization from the request type and read at the end of the chain to decide
     * what follows; it starts as OpenLane.
     */
    private var postInitAction: PostInitAction = PostInitAction.OpenLane

    /**
     * Set only by a successful Initialize reply; until then FILE_WRITE, CONFIG and READ_CONFIG run
     * initialization first, and their message is replayed afterwards through PostInitAction.
     */
    private var initialized = false

    /**
     * The reader for the file now being fetched, replaced on every new file or fallback; it must
     * be assigned before any ReadLargeDataFile reply arrives, since reading an unassigned lateinit
     * property throws.
     */
    private lateinit var readHandler: RamReadHandler

    /**
     * Walks context.config.supportedLanguages; currentLanguage is the language whose prompt file
     * read is in flight.
     */
    private var languagePromptIterable: Iterator<String>? = null

    private var currentLanguage: String? = null

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, status.name)
        when (posMessage.type) {
            // Open lane and device info differ only in what happens after initialization; see
            // onInitializeComplete and the ReadVersion branch.
            PosRequestMessageType.DEVICE_INFO -> runInitialization(posMessage)
            // runInitialization returns true only when it sent Initialize, so a poll that arrives
            // while another chain runs is answered at once with error 3120.
            PosRequestMessageType.POLL_DEVICE -> if (!runInitialization(posMessage)) {
                status = Status.INACTIVE
                setEvent(ErrorPoiEvent("Device is unavailable", 3120))
            }
            PosRequestMessageType.OPEN_LANE -> runInitialization(posMessage)
            PosRequestMessageType.REBOOT -> {
                context.logger.i("Received reboot command!")
                // The reset is sent only while no chain is in progress; otherwise the request gets
                // no device command.
                if (status == Status.INACTIVE) {
                    context.writeMessage(RamMessage.Reader.ResetPINPad)
                }
            }
            PosRequestMessageType.FILE_WRITE -> if (!initialized) {
                context.logger.d("Running initialization before file write!")
                runInitialization(posMessage)
            } else {
                runFileWrite(posMessage)
            }
            PosRequestMessageType.EMV_CONFIG -> {
                // Expects a two-element array: element 0 binds to newPackage and element 1 to
                // newClass, and they go to EmvConfigState as its fourth and third arguments, with
                // false before them.
                val (newPackage, newClass) = (posMessage.getData<Any?>() as Array<*>)
                    .let{ data -> if (data.size == 2) data as Array<String> else throw IllegalArgumentException("Invalid EMV Data") }
                passPosRequestMessageToNextState(posMessage)
                setNextState(EmvConfigState(context, false, newClass, newPackage))
            }
            PosRequestMessageType.CONFIG,
            PosRequestMessageType.READ_CONFIG -> if (!initialized) {
                context.logger.d("Running initialization before config read/write!")
                runInitialization(posMessage)
            } else {
                deviceConfig(posMessage)
            }
            // Only acted on while idle; a null request body yields an empty file list, so
            // FileReadState still starts.
            PosRequestMessageType.DEVICE_FILES_INFO -> if (status == Status.INACTIVE) {
                val files = (posMessage.getData<Any?>() as PoiDeviceFilesRequest?)?.files ?: emptyList()
                passPosRequestMessageToNextState(posMessage)
                setNextState(FileReadState(context, false, files.toTypedArray()))
            }
            PosRequestMessageType.DEVICE_REMOVED -> handleDeviceRemovedEvent()
            else -> setEvent(InformationalPoiEvent("Currently unable to handle message: ${posMessage.type.name}"))
        }
    }

    /**
     * If the reader is active, Emv.Stop is sent and its reply sends Display.Clear; with
     * clearScreenOnInit, StopIdleScreen is sent instead, and in RESET its reply also sends
     * Display.Clear. Either way the Clear reply in RESET sets INACTIVE and raises
     * DEVICE_INFO_COMPLETE.
     */
    override fun init() {
        if (context.readerActive) {
            status = Status.RESET
            context.writeMessage(RamMessage.Emv.Stop)
        } else if (clearScreenOnInit) {
            status = Status.RESET
            context.writeMessage(RamMessage.Display.StopIdleScreen)
        }
        // Independent of the screen reset, so the lane-closed callback fires even when init sends
        // no device command.
        if (sendLaneClosedInit) {
            context.deviceCallbacks?.onLaneClosed(context.device)
        }
    }

    private fun deviceConfig(message: PosRequestMessage) {
        passPosRequestMessageToNextState(message)
        setNextState(DeviceConfigState(context, false))
    }

    /**
     * Each reply is matched by type or by equality and answered with the next command, so the
     * chain's order lives in these branches. Branches are tried top to bottom, and the
     * readLargeFile branch comes before the equality checks against the ConfigureDol and
     * encryption messages.
     */
    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        val readLargeFile = deviceMessage is RamMessage.DataFileCommand.ReadLargeDataFile
        if (!readLargeFile) {
            logDeviceMessage(deviceMessage, status.name)
        }
        when {
            // Part of the reset from init; the Clear reply that follows is handled in the RESET
            // case below.
            deviceMessage is RamMessage.Emv.Stop -> {
                context.readerActive = false
                context.writeMessage(RamMessage.Display.Clear)
            }

            // A failed Initialize still goes on to the RAMCONFIG read unless the request was a
            // poll; a failed poll returns here and leaves status INACTIVE.
            deviceMessage is RamMessage.Initialize -> {
                status = Status.INACTIVE
                val success = deviceMessage.messageStatus == RamStatus.RamSuccess
                if (success) {
                    initialized = true
                } else {
                    ErrorPoiEvent("Device is unavailable", 3120)
                }
                if (postInitAction is PostInitAction.Polling && !success) {
                    ErrorPoiEvent("Device is unavailable", 3120)
                    return
                }
                // The StopIdleScreen reply in READ_RAM_CONFIG sends the loading text, and that
                // text's reply starts the RAMCONFIG.INI read.
                status = Status.READ_RAM_CONFIG
                context.writeMessage(RamMessage.Display.StopIdleScreen)
            }

            // Clear ends two chains: the screen reset from init, and the RAMCONFIG read (after a
            // parse or after falling back to defaults), which continues through
            // onInitializeComplete. Clear replies in any other status are ignored.
            deviceMessage is RamMessage.Display.Clear -> when (status) {
                Status.RESET -> {
                    status = Status.INACTIVE
                    setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE, null))
                    context.logger.d("Device ready")
                }
                Status.READ_RAM_CONFIG, Status.READ_RAM_CONFIG_LEGACY -> {
                    status = Status.INACTIVE
                    onInitializeComplete()
                }
                else -> { }
            }

            // After the date and time are set, capabilities and then version are read, each on the
            // previous reply.
            deviceMessage is RamMessage.Reader.SetDateTime -> context.writeMessage(RamMessage.Reader.ReadCapabilities)

            deviceMessage is RamMessage.Reader.ReadCapabilities -> {
                // device.properties must be non-null here, or !! throws.
                context.device.properties!!.addRamDeviceCapabilities(deviceMessage.deviceResponse)
                context.writeMessage(RamMessage.Reader.ReadVersion)
            }

            deviceMessage is RamMessage.Reader.ReadVersion -> {
                setDeviceProperties(deviceMessage)
                // Only DeviceInfo and OpenLane are handled; any other action here throws error
                // 3130.
                when(postInitAction) {
                    PostInitAction.DeviceInfo -> {
                        status = Status.INACTIVE
                        setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE, null))
                    }
                    PostInitAction.OpenLane -> {
                        status = Status.READ_EMV_XML_CONFIG
                        // Starts the EMV XML read; its replies arrive as ReadLargeDataFile
                        // messages and are handled below.
                        readHandler = RamReadHandler(context, "/HOST/EMVCONFIG.XML").apply { start() }
                        context.logger.i("Reading EMV XML Config file off device!")
                    }
                    else -> throw PoiLibFailureException(
                        "Got unexpected PostInitAction!",
                        3130,
                    )
                }
            }

            // In READ_RAM_CONFIG this shows the loading text from the configured language, and in
            // RESET it moves on to Clear; other statuses ignore it.
            deviceMessage is RamMessage.Display.StopIdleScreen -> {
                when {
                    status == Status.READ_RAM_CONFIG -> {
                        context.writeMessage(RamMessage.DisplayText(context.config.language.loading()))
                    }
                    status == Status.RESET -> context.writeMessage(RamMessage.Display.Clear)
                }
            }

            deviceMessage is RamMessage.DisplayText -> {
                if (status == Status.READ_RAM_CONFIG) {
                    // The DisplayText reply marks the loading text as shown, and only then does
                    // the RAMCONFIG read start.
                    readHandler = RamReadHandler(context, "/HOST/RAMCONFIG.INI").apply { start() }
                    context.logger.i("Reading RAMConfig file off device!")
                }
            }

            // A read failure walks a fallback chain by status: RAMCONFIG.INI, then its lowercase
            // name, then RamConfig.DEFAULT; EMVCONFIG.XML, then its lowercase name, then EMV.INI.
            // A failure in any other status, EMV.INI included, throws 3130. Each fallback replaces
            // readHandler and returns, so the failed reply goes no further.
            readLargeFile -> {
                val message = try {
                    readHandler.parseReadResponse(deviceMessage)
                } catch (e: Exception) {
                    when (status) {
                        Status.READ_EMV_XML_CONFIG_LEGACY -> {
                            context.logger.w("File ${(deviceMessage as RamMessage.DataFileCommand.ReadLargeDataFile).path} could not be read.  Attempting to read EMV.INI.")
                            status = Status.READ_EMV_INI_CONFIG
                            readHandler = RamReadHandler(context, "/HOST/EMV.INI").apply { start() }
                            return
                        }
                        Status.READ_EMV_XML_CONFIG -> {
                            status = Status.READ_EMV_XML_CONFIG_LEGACY
                            readHandler = RamReadHandler(context, "/HOST/${"EMVCONFIG.XML".lowercase()}").apply { start() }
                            context.logger.i("Reading legacy lowercase EMV XML Config file off device!")
                            return
                        }
                        Status.READ_RAM_CONFIG_LEGACY -> {
                            context.logger.w("File ${(deviceMessage as RamMessage.DataFileCommand.ReadLargeDataFile).path} could not be read.  Using default RAMConfig.")
                            // The default config still passes through the Clear reply, so
                            // initialization continues as it would after a successful parse.
                            context.config = RamConfig.DEFAULT
                            context.writeMessage(RamMessage.Display.Clear)
                            return
                        }
                        Status.READ_RAM_CONFIG -> {
                            status = Status.READ_RAM_CONFIG_LEGACY
                            readHandler = RamReadHandler(context, "/HOST/${"RAMCONFIG.INI".lowercase()}").apply { start() }
                            context.logger.i("Reading  legacy lowercase RAMConfig file off device!")
                            return
                        }
                        else -> {
                            context.logger.e("File ${(deviceMessage as RamMessage.DataFileCommand.ReadLargeDataFile).path} could not be read. Please reload PAL settings.")
                            throw PoiLibFailureException(
                                "File ${deviceMessage.path} could not be read.  Please reload PAL settings.",
                                3130,
                                e
                            )
                        }
                    }
                }

                // A null result sends nothing and leaves status unchanged; only a non-null result
                // ends the read and moves the chain on.
                if (message != null) when (status) {
                    Status.READ_RAM_CONFIG, Status.READ_RAM_CONFIG_LEGACY -> {
                        // After any failure here, including one in logConfig after the assignment,
                        // context.config holds RamConfig.DEFAULT before the exception is thrown.
                        try {
                            context.config = RamConfig.parse(message)
                            context.config.logConfig(context.logger)
                        } catch (ex: Exception) {
                            context.config = RamConfig.DEFAULT
                            throw PoiLibFailureException("Failed to parse RAMCONFIG.INI", 3130, ex)
                        }
                        context.writeMessage(RamMessage.Display.Clear)
                    }

                    Status.READ_EMV_XML_CONFIG, Status.READ_EMV_XML_CONFIG_LEGACY -> {
                        try {
                            // The XML and INI sources both lead into the same ConfigureDol chain.
                            context.configData = EmvConfigData.parseEmvXmlConfig(message)
                        } catch (ex: Exception) {
                            throw PoiLibFailureException("Failed to parse EMVCONFIG.XML", 3130, ex)
                        }
                        context.writeMessage(RamMessage.Emv.ConfigureDol.Amount)
                    }

                    Status.READ_EMV_INI_CONFIG -> {
                        try {
                            context.configData = EmvConfigData.parseEmvIniConfig(message)
                        } catch (ex: Exception) {
                            throw PoiLibFailureException("Failed to parse EMV.INI", 3130, ex)
                        }
                        context.writeMessage(RamMessage.Emv.ConfigureDol.Amount)
                    }

                    else -> {}
                }
            }

            // The ConfigureDol commands go out one at a time, each on the previous reply: Amount,
            // Online, Response, ClessResponse, ClessOnline, then the legacy encryption mode.
            deviceMessage == RamMessage.Emv.ConfigureDol.Amount -> {
                context.writeMessage(RamMessage.Emv.ConfigureDol.Online)
            }

            deviceMessage == RamMessage.Emv.ConfigureDol.Online -> {
                context.writeMessage(RamMessage.Emv.ConfigureDol.Response)
            }

            deviceMessage == RamMessage.Emv.ConfigureDol.Response -> {
                context.writeMessage(RamMessage.Emv.ConfigureDol.ClessResponse)
            }

            deviceMessage == RamMessage.Emv.ConfigureDol.ClessResponse -> {
                context.writeMessage(RamMessage.Emv.ConfigureDol.ClessOnline)
            }

            deviceMessage == RamMessage.Emv.ConfigureDol.ClessOnline -> {
                context.writeMessage(RamMessage.SetEncryptionLegacy)
            }

            // An error status on the legacy command leads to one try of the new encryption mode;
            // the new mode's reply goes straight on to AID auto-select without checking its
            // status.
            deviceMessage == RamMessage.SetEncryptionLegacy -> {
                if (deviceMessage.messageStatus.isError) {
                    context.logger.i("Legacy mode invalid, trying new encryption")
                    context.writeMessage(RamMessage.SetEncryptionNew)
                } else {
                    context.logger.i("Legacy mode valid")
                    context.writeMessage(RamMessage.Emv.SetAidAutoSelect(context.config.aidAutoSelect))
                }
            }

            deviceMessage == RamMessage.SetEncryptionNew -> context.writeMessage(RamMessage.Emv.SetAidAutoSelect(context.config.aidAutoSelect))

            // The AID auto-select reply starts the prompt file loop, the last step before going
            // online.
            deviceMessage is RamMessage.Emv.SetAidAutoSelect -> loadLanguageFiles()

            deviceMessage is RamMessage.Reader.ResetPINPad -> context.logger.i("Device is rebooting")

            // The reply to one prompt file read. On success the first byte is skipped and the rest
            // is read as strings, each up to a 0x00 byte, then stored under the uppercased
            // language. A failed read stores nothing for that language, and the loop continues.
            deviceMessage is RamMessage.DataFileCommand.ReadDataFile -> {
                if (!deviceMessage.messageStatus.isError) {
                    val scanner = ByteScanner(deviceMessage.deviceResponse, Charset.defaultCharset())
                    scanner.readByte()
                    val list = mutableListOf<String>()
                    while (!scanner.hasReadAll()) {
                        list.add(scanner.readUntilByte(0x00).parseAsString(Charset.defaultCharset()))
                    }
                    context.promptFiles[currentLanguage!!.uppercase()] = RamPromptFile(currentLanguage!!.uppercase(), list)
                }

                // The next language is requested the same way as the first. After the last one,
                // OnlineState starts with sendLaneOpenOnInit true, which reports the lane as
                // opened; for languages en and fr the reads are /HOST/PROMPT.EN and then
                // /HOST/PROMPT.FR.
                if (languagePromptIterable?.hasNext() == true) {
                    currentLanguage = languagePromptIterable!!.next()
                    context.writeMessage(RamMessage.DataFileCommand.ReadDataFile("/HOST/PROMPT.$currentLanguage".uppercase()))
                } else {
                    setNextState(OnlineState(context, true))
                }
            }

            else -> setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage::class.java.simpleName}"))
        }
    }

    /**
     * Needs at least one supported language, because next() on an empty iterator throws
     * NoSuchElementException. The whole path is uppercased, so the case of the language code does
     * not affect the file name.
     */
    private fun loadLanguageFiles() {
        languagePromptIterable = context.config.supportedLanguages.iterator()
        status = Status.LOAD_LANGUAGE_FILES
        currentLanguage = languagePromptIterable?.next()
        context.writeMessage(RamMessage.DataFileCommand.ReadDataFile("/HOST/PROMPT.$currentLanguage".uppercase()))
    }

    /**
     * The state used after an error: it clears the screen on init and does not report lane closed
     * again.
     */
    override fun getErrorState(): DeviceState<RamMessage> {
        return OfflineState(context, true, false)
    }

    /**
     * Records what to do after initialization, then starts it only while idle. It sends a full
     * Initialize if the device was never initialized or for any poll, and otherwise only the
     * SetDateTime step. Returns true only when Initialize was sent.
     */
    private fun runInitialization(message: PosRequestMessage): Boolean {
        // A null type or any type not listed throws PoiLibFailureException.
        postInitAction = when (message.type ?: throw PoiLibFailureException("Unexpected request for initialization!")) {
            PosRequestMessageType.CONFIG -> PostInitAction.Config(message)
            PosRequestMessageType.READ_CONFIG -> PostInitAction.Config(message)
            PosRequestMessageType.POLL_DEVICE -> PostInitAction.Polling
            PosRequestMessageType.FILE_WRITE -> PostInitAction.FileWrite(message)
            PosRequestMessageType.OPEN_LANE -> PostInitAction.OpenLane
            PosRequestMessageType.DEVICE_INFO -> PostInitAction.DeviceInfo
            else -> throw PoiLibFailureException("Unexpected request for initialization!")
        }
        if (status == Status.INACTIVE) {
            if (!initialized || postInitAction == PostInitAction.Polling) {
                context.writeMessage(RamMessage.Initialize)
                return true
            } else {
                // INITIALIZE marks the short chain that starts at SetDateTime and skips the
                // RAMCONFIG read.
                status = Status.INITIALIZE
                context.writeMessage(RamMessage.Reader.SetDateTime(Date()))
            }
        }
        return false
    }

    /**
     * Called from the Clear reply after the RAMCONFIG read. Open lane and device info continue
     * with SetDateTime, a poll completes with POLL_COMPLETE, and FileWrite and Config replay their
     * stored request into the matching state.
     */
    private fun onInitializeComplete() {
        if (postInitAction == PostInitAction.OpenLane || postInitAction == PostInitAction.DeviceInfo) {
            context.writeMessage(RamMessage.Reader.SetDateTime(Date()))
        } else if (postInitAction == PostInitAction.Polling) {
            context.logger.d("Sending back polling response!")
            setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE, "Device is available"))
        } else when (val action = postInitAction) {
            is PostInitAction.FileWrite -> runFileWrite(action.message)
            is PostInitAction.Config -> deviceConfig(action.message)
            else -> { }
        }
    }

    /**
     * Reached directly when already initialized, or after initialization through
     * PostInitAction.FileWrite.
     */
    private fun runFileWrite(message: PosRequestMessage) {
        passPosRequestMessageToNextState(message)
        setNextState(FileWriteState(context, false))
        status = Status.INACTIVE
    }

    /**
     * Adds the ReadVersion reply to device.properties, which must be non-null, and logs the
     * fields. IP devices also log host and port, USB devices log their ids, and other property
     * types log only the common fields.
     */
    private fun setDeviceProperties(message: RamMessage) {
        val properties = context.device.properties!!
        properties.addRamDeviceVersion(message.deviceResponse)

        context.logger.i("Device ConnectionType ${properties.connectionType}")
        context.logger.i("Device Driver Version ${properties.driverVersion}")
        context.logger.i("Device Firmware Version ${properties.firmwareVersion}")
        context.logger.i("Device Manufacturer Name ${properties.manufacturerName}")
        context.logger.i("Device Name ${properties.name}")
        context.logger.i("Device Product Name ${properties.productName}")
        context.logger.i("Device Serial Number ${properties.serialNumber}")
        context.logger.i("Device Serial Number 2 ${properties.serialNumber2}")

        when(properties) {
            is IpRamDeviceProperties -> {
                context.logger.i("Host ${properties.host}")
                context.logger.i("Port ${properties.port}")
            }
            is UsbRamDeviceProperties -> {
                context.logger.i("Device Pid ${properties.pid}")
                context.logger.i("Device Product ${properties.product}")
                context.logger.i("Device Rev ${properties.rev}")
                context.logger.i("Device Vid ${properties.vid}")
            }
        }

        context.logger.d("Device ready")
    }

    /**
     * FileWrite and Config keep the request that started initialization so it can be replayed
     * afterwards; the object cases are singletons, so the == checks in onInitializeComplete match
     * them directly.
     */
    private sealed class PostInitAction {
        object OpenLane : PostInitAction()
        object Polling : PostInitAction()
        object DeviceInfo : PostInitAction()
        class FileWrite(val message: PosRequestMessage) : PostInitAction()
        class Config(val message: PosRequestMessage) : PostInitAction()
    }

    /**
     * An enum that describes the current state of the device interaction.
     */
    enum class Status {
        INACTIVE,
        INITIALIZE,
        /**
         * The screen reset started by init; it ends at the Clear reply.
         */
        RESET,
        READ_EMV_XML_CONFIG,
        /**
         * The LEGACY statuses mean the lowercase file name is being tried after the uppercase one
         * failed.
         */
        READ_EMV_XML_CONFIG_LEGACY,
        READ_EMV_INI_CONFIG,
        READ_RAM_CONFIG,
        READ_RAM_CONFIG_LEGACY,
        LOAD_LANGUAGE_FILES,
    }
}
