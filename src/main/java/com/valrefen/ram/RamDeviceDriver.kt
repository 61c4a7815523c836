/*
 * Adapts the PoiDeviceDriver calls to a reader reached over a RamChannel. Nearly every call
 * becomes a PosRequestMessage posted to one DeviceStateMachine, so the call returns at once and
 * its result comes back later as an event. Replies from the channel go into the same machine, and
 * progress goes to the shared RamContext. That context also holds the callbacks, progress listener
 * and logger that the setters replace. The machine starts in OfflineState and runs on a thread
 * started in the constructor; getState reads whichever state it holds at that moment. Features the
 * reader lacks throw PoiLibFailureException with NOT_SUPPORTED on the caller's thread instead of
 * being queued.
 */
package com.valrefen.ram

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
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.BufferedEventListener
import com.valrefen.poilib.flow.DeviceStateMachine
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.tip.PromptForTipRequest
import com.valrefen.ram.comm.RamChannel
import com.valrefen.ram.comm.RamMessageReceivedCallbacks
import com.valrefen.ram.flow.OfflineState
import com.valrefen.ram.flow.OnlineState

/**
 * Driver for a RAM card reader on an open channel. Every POS request is queued onto one state machine running on its own
 * thread, as are the reader's replies; a broken channel counts as the device being removed.
 */
class RamDeviceDriver(private val channel: RamChannel, private val device: RamDevice) : PoiDeviceDriver {
    /**
     * Shared by the states and by the channel callbacks below; it holds the logger, device
     * callbacks and progress listener that the setters swap in.
     */
    internal val context = RamContext(channel, device)

    /**
     * Every event from the machine passes through this listener. attachEventListener and
     * removeEventListener only change its target, so the machine itself is never rewired.
     */
    private val bufferedListener = BufferedEventListener()

    /**
     * Typed on RamMessage: device messages are the reader's replies, and POS messages are the
     * requests this class posts.
     */
    private val stateMachine = DeviceStateMachine<RamMessage>(context, bufferedListener)

    init {
        // The channel's three callbacks feed the driver. Replies go into the machine's device
        // queue, progress goes straight to the context without queuing, and a comm error is logged
        // and then handled as a DEVICE_REMOVED request.
        channel.initWithCallbacks(object : RamMessageReceivedCallbacks {
            override fun messageReceived(responseMessage: RamMessage) = stateMachine.addDeviceMessage(responseMessage)

            override fun updateProgress(progress: RamProgress) = context.updateProgress(progress)

            override fun deviceCommError(errorCode: String, exception: Exception) {
                context.logger.e(errorCode, exception)
                // Turning the error into DEVICE_REMOVED lets the machine leave whatever state it
                // is in by the same path as an explicit deviceRemoved call.
                stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.DEVICE_REMOVED))
            }
        })
        // The start state is set before run begins on the new thread, so getState reports CLOSED
        // until the machine moves on.
        stateMachine.state = OfflineState(context)
        // run occupies its own thread, so every public method here only enqueues and returns.
        Thread(stateMachine::run).start()
    }

    /**
     * Wraps the request type and optional payload; the payload is passed as given, so a null from
     * the caller reaches the state machine as null.
     */
    private fun post(type: PosRequestMessageType, data: Any? = null) = stateMachine.addPosMessage(PosRequestMessage(type, data))

    override fun setDeviceCallbacks(callbacks: PoiDeviceCallbacks?) {
        context.deviceCallbacks = callbacks
    }

    override fun getUnderlyingDevice() = device

    /**
     * Only Offline and Online are stable states; any other state means a request is in progress.
     */
    override fun getState(): PoiDeviceState = when (stateMachine.state) {
        is OfflineState -> PoiDeviceState.CLOSED
        is OnlineState -> PoiDeviceState.OPEN
        else -> PoiDeviceState.BUSY
    }

    override fun readDeviceInfo() = post(PosRequestMessageType.DEVICE_INFO)

    override fun pollDevice() = post(PosRequestMessageType.POLL_DEVICE)

    override fun authorize(data: HostResponseData?) = post(PosRequestMessageType.AUTHORIZATION, data)

    /**
     * Throws at once instead of posting, so the machine never sees a key load; promptDcc,
     * displayForm and lineDisplayRequest behave the same way.
     */
    override fun loadKeys(data: HostResponseData?) = throw PoiLibFailureException("Interac is not supported", ErrorCodes.NOT_SUPPORTED)

    override fun beginPayment(options: PaymentOptions?) = post(PosRequestMessageType.PAYMENT, options)

    override fun config(request: ConfigWriteRequest?) = post(PosRequestMessageType.CONFIG, request)

    override fun readConfig(request: ConfigReadRequest?) = post(PosRequestMessageType.READ_CONFIG, request)

    override fun writeFile(request: FileWriteRequest?) = post(PosRequestMessageType.FILE_WRITE, request)

    override fun rebootDevice() = post(PosRequestMessageType.REBOOT)

    /** The contact configuration first, then the contactless one. */
    override fun setEmvConfigs(contact: String?, contactless: String?) =
        post(PosRequestMessageType.EMV_CONFIG, arrayOf(contact ?: "", contactless ?: ""))

    override fun continuePayment(data: ModifiedPaymentData?) = post(PosRequestMessageType.CONTINUE_PAYMENT, data)

    override fun deviceRemoved() = post(PosRequestMessageType.DEVICE_REMOVED)

    override fun promptForTip(request: PromptForTipRequest?) = post(PosRequestMessageType.PROMPT_TIP, request)

    override fun promptDcc(data: DccRatesData?) = throw PoiLibFailureException("DCC is not supported", ErrorCodes.NOT_SUPPORTED)

    override fun cardRead(options: CardReadOptions?) = post(PosRequestMessageType.CARD_READ, options)

    override fun cancel() = post(PosRequestMessageType.CANCEL)

    override fun displayForm(request: DisplayRequest<*>?) = throw PoiLibFailureException("Display forms are not supported for RAM", ErrorCodes.NOT_SUPPORTED)

    override fun lineDisplayRequest(request: LineDisplayRequest?) = throw PoiLibFailureException("Line Display is not supported for RAM", ErrorCodes.NOT_SUPPORTED)

    override fun openLane() = post(PosRequestMessageType.OPEN_LANE)

    override fun closeLane() = post(PosRequestMessageType.CLOSE_LANE)

    override fun getPoiDeviceFiles(request: PoiDeviceFilesRequest?) = post(PosRequestMessageType.DEVICE_FILES_INFO, request)

    /** No-op: this driver keeps no local files. */
    override fun setLocalFilesDirectory(directory: String?) {}

    /**
     * The one logger goes to all three holders so that context, channel and machine log to the
     * same sink; setting only the context would leave the other two on their earlier logger.
     */
    override fun setLogger(logger: Logger) {
        context.logger = logger
        channel.logger = logger
        stateMachine.setLogger(logger)
    }

    override fun removeEventListener() = bufferedListener.removeEventListener()

    override fun attachEventListener(listener: PoiEventListener?, flush: Boolean) = bufferedListener.setEventListener(listener, flush)

    /** A RamMessage is written to the reader as it is; its reply comes back as an event. */
    override fun <T : Any> sendRawMessage(message: T) = post(PosRequestMessageType.SEND_MESSAGE, message)

    /**
     * Stored in the context, whose updateProgress receives the channel's progress directly rather
     * than through the machine queue.
     */
    override fun attachProgressListener(listener: PoiDeviceProgressListener?) {
        context.progressListener = listener
    }
}
