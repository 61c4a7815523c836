/*
 * Adapts the generic point-of-interaction driver interface to a RUA card reader. Most calls become
 * queued POS request messages for a state machine that runs on its own thread. Reader output
 * reaches the same state machine through a callback installed on the shared RuaContext. Events
 * flow back out through a buffered listener that callers attach and detach. The current state
 * object also answers getState, while operations the reader lacks throw at once on the caller's
 * thread.
 */
package com.valrefen.rua

import android.content.Context

import com.valrefen.logger.Logger
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.ConfigReadRequest
import com.valrefen.poilib.ConfigWriteRequest
import com.valrefen.poilib.DisplayRequest
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.LineDisplayRequest
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDeviceCallbacks
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.aidselection.AidSelectionCallback
import com.valrefen.poilib.aidselection.AidSelectionDriver
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.BufferedEventListener
import com.valrefen.poilib.flow.DeviceStateMachine
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.tip.PromptForTipRequest
import com.valrefen.rua.flow.RuaOfflineState
import com.valrefen.rua.flow.RuaOnlineState

/**
 * Also implements AidSelectionDriver; the callback registered through it is stored on the shared
 * context.
 */
internal class RuaDeviceDriver(config: RuaConfig, private val ruaDevice: RuaDevice, private val logger: Logger, androidContext: Context) : PoiDeviceDriver, AidSelectionDriver {
    /**
     * Keeps only the application Context, and construction fails with a NullPointerException if
     * that is null. The logger is set here on the context and, separately, on the state machine in
     * init.
     */
    internal val context = RuaContext(config, ruaDevice, androidContext.applicationContext!!).also {
        it.logger = logger
    }
    /**
     * The state machine is always given this buffered listener, so it has somewhere to report even
     * when no PoiEventListener is attached.
     */
    private val bufferedListener = BufferedEventListener()
    /**
     * Every reader message delivered through context.ruaMessageInterface goes to the state machine
     * as a device message, while the POS calls below use addPosMessage instead.
     */
    private val stateMachine = DeviceStateMachine<RuaMessage>(context, bufferedListener).also {
        // Messages coming from the reader are queued into the state machine
        context.ruaMessageInterface = { message ->
            it.addDeviceMessage(message)
        }
    }

    init {
        // The state is set before the thread starts, so the run loop begins in the offline state.
        stateMachine.state = RuaOfflineState(context)
        // run occupies its own thread; the public methods here only enqueue messages or read
        // state, and return without waiting for the reader.
        Thread(stateMachine::run).start()
        stateMachine.setLogger(logger)
    }

    /**
     * Like the other queued calls, cancel returns once the message is added; its effect, and any
     * cancel response from the reader, come later through the state machine.
     */
    override fun cancel() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CANCEL))

    /**
     * The flush flag is passed unchanged to the buffered listener.
     */
    override fun attachEventListener(listener: PoiEventListener?, flush: Boolean) = bufferedListener.setEventListener(listener, flush)

    override fun removeEventListener() = bufferedListener.removeEventListener()

    override fun openLane() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.OPEN_LANE))

    override fun closeLane() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CLOSE_LANE))

    override fun rebootDevice() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.REBOOT))

    override fun pollDevice() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.POLL_DEVICE))

    /**
     * Reads the live state object: offline gives CLOSED, online gives OPEN, and every other state
     * reports BUSY.
     */
    override fun getState(): PoiDeviceState  {
        return when(stateMachine.state) {
            is RuaOfflineState -> PoiDeviceState.CLOSED
            is RuaOnlineState -> PoiDeviceState.OPEN
            else -> PoiDeviceState.BUSY
        }
    }

    override fun setDeviceCallbacks(callbacks: PoiDeviceCallbacks?) { context.poiDeviceCallbacks = callbacks }

    override fun deviceRemoved() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.DEVICE_REMOVED))

    /**
     * Options and data objects below are carried as the message payload as given, null included,
     * with no checks here.
     */
    override fun cardRead(options: CardReadOptions?) = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CARD_READ, options))

    override fun beginPayment(options: PaymentOptions?) = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.PAYMENT, options))

    override fun continuePayment(data: ModifiedPaymentData?) = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, data))

    override fun authorize(data: HostResponseData?) = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.AUTHORIZATION, data))

    override fun config(request: ConfigWriteRequest?) = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CONFIG, request))

    override fun writeFile(request: FileWriteRequest?) = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.FILE_WRITE, request))

    /**
     * Unsupported operations from here on throw PoiLibFailureException immediately instead of
     * queueing; this one passes a NotImplementedError instead of an ErrorCodes value.
     */
    override fun readConfig(request: ConfigReadRequest?) = throw PoiLibFailureException("Not supported: config", NotImplementedError())

    override fun promptForTip(request: PromptForTipRequest?) = throw PoiLibFailureException("Cannot prompt for tip on device with no screen", ErrorCodes.NOT_SUPPORTED)

    override fun promptDcc(data: DccRatesData?) = throw PoiLibFailureException("DCC is not supported", ErrorCodes.NOT_SUPPORTED)

    override fun getPoiDeviceFiles(request: PoiDeviceFilesRequest) {
        throw PoiLibFailureException("ROAM devices cannot store files", ErrorCodes.NOT_SUPPORTED)
    }

    override fun <T : Any> sendRawMessage(message: T) {
        throw PoiLibFailureException("Send raw message is not supported for RUA", ErrorCodes.NOT_SUPPORTED)
    }

    override fun displayForm(request: DisplayRequest<*>?) = throw PoiLibFailureException("Device has no screen for display", ErrorCodes.NOT_SUPPORTED)

    override fun readDeviceInfo() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.DEVICE_INFO))

    /**
     * Returns the RuaDevice object the driver was constructed with.
     */
    override fun getUnderlyingDevice() = ruaDevice

    /**
     * Replaces only the context's logger; the state machine keeps the one given to it in init.
     */
    override fun setLogger(logger: Logger) { context.logger = logger }

    override fun loadKeys(data: HostResponseData?) = throw PoiLibFailureException("Interac is not supported", ErrorCodes.NOT_SUPPORTED)

    /**
     * A null listener is ignored, so any listener set earlier stays in place.
     */
    override fun attachProgressListener(listener: PoiDeviceProgressListener?) { listener?.let { context.setProgressListener(it) } }

    override fun setLocalFilesDirectory(directory: String?) { }

    override fun lineDisplayRequest(request: LineDisplayRequest?) = throw PoiLibFailureException("Line Display is not supported for RUA", ErrorCodes.NOT_SUPPORTED)

    override fun setEmvConfigs(name: String?, value: String?) = throw PoiLibFailureException("EMV Config is not supported for RUA", ErrorCodes.NOT_SUPPORTED)

    /**
     * Null is stored as given, which clears a callback registered earlier.
     */
    override fun registerAidSelectionCallback(callback: AidSelectionCallback?) { context.aidSelectionCallback = callback }

}
