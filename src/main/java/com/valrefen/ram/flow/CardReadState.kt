/*
 * Runs a magnetic-stripe card read as a state machine driven by device replies. A CARD_READ
 * request shows swipe text, and the DisplayText echo starts a stripe read. The stripe data becomes
 * card and raw card data, the key serial number is then requested, and its reply clears the
 * display. The Display.Clear reply ends the state: it throws for a recorded error, or else it
 * emits the raw card data and moves to OnlineState. Any device reply with an error status takes
 * the same clear-and-stop path.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType.CANCEL
import com.valrefen.poilib.PosRequestMessageType.CARD_READ
import com.valrefen.poilib.PosRequestMessageType.CLOSE_LANE
import com.valrefen.poilib.PosRequestMessageType.DEVICE_REMOVED
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent.ResultType
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamMessage.CancelWait
import com.valrefen.ram.RamMessage.Display
import com.valrefen.ram.RamMessage.DisplayText
import com.valrefen.ram.RamMessage.GetKsn
import com.valrefen.ram.RamMessage.ReadMagneticStripe
import com.valrefen.ram.RamMessage.Reader
import com.valrefen.ram.RamStatus
import com.valrefen.ram.RamStatus.RamError
import com.valrefen.ram.RamStatus.RamError.BadCardRead
import com.valrefen.ram.RamStatus.RamError.PosCanceled
import com.valrefen.ram.card.RamCardData
import com.valrefen.ram.card.RamRawCardData

internal class CardReadState(
    context: RamContext,
    posRequestMessage: PosRequestMessage
) : AbstractReaderActiveState(context, posRequestMessage) {

    /**
     * The phase of the read, which blocks repeated CARD_READ requests and decides what a GetKsn or
     * Display.Clear reply means.
     */
    private var status = Status.INACTIVE
    private var errorMessage: RamStatus.RamError? = null
    private var paymentMessage: PosRequestMessage? = null
    private var card: RamCardData? = null
    private var rawCardData: RamRawCardData? = null
    /**
     * This is set true on each accepted CARD_READ and never reset here. That is why parse failures
     * fall back to raw data and why Display.Clear emits the result.
     */
    private var isRawCardRead = false

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, status.name)
        when (posMessage.type) {
            CLOSE_LANE -> context.writeMessage(Reader.ReadDateTime)
            // A CARD_READ that arrives while a read is under way is silently ignored.
            CARD_READ -> if (status == Status.INACTIVE) {
                paymentMessage = posMessage
                (posMessage.getData<Any?>() as CardReadOptions?)?.let {
                    context.logger.i("Ignoring CardReadOptions since RAM does not support it.")
                }
                status = Status.CARD_READ
                context.writeMessage(RamMessage.DisplayText(context.config.language.swipeCard()))
                isRawCardRead = true
            }
            CANCEL -> {
                context.logger.d("Attempting to cancel transaction in progress.")
                // The status is not changed here; it changes only when a device reply arrives.
                context.writeMessage(CancelWait)
            }
            DEVICE_REMOVED -> handleDeviceRemovedEvent()
            else -> setEvent(
                InformationalPoiEvent(
                    "Currently unable to handle message: ${posMessage.type.name}"
                )
            )
        }
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        logDeviceMessage(deviceMessage, status.name)
        // An error status wins over the message type, so even a stripe or KSN reply that carries
        // an error goes to deviceError.
        if (deviceMessage.messageStatus is RamError)
            deviceError(deviceMessage.messageStatus as RamError)
        else when (deviceMessage) {
            is ReadMagneticStripe ->
                handleMsrData(deviceMessage)
            is Display.Clear -> {
                // After deviceError, this clear echo is where the failure surfaces. A POS cancel
                // maps to code 3137, and other errors keep their own message and code. Nothing
                // below runs in either case.
                if (status == Status.ERROR_STOP) {
                    errorMessage?.let { error ->
                        when (error) {
                            is PosCanceled -> throw PoiLibFailureException("POS Abort", 3137)
                            else -> throw PoiLibFailureException(error.message, error.errorCode)
                        }
                    }
                }
                if (isRawCardRead) setEvent(
                    RequestCompletePoiEvent(ResultType.CARD_DATA, rawCardData)
                )
                status = Status.INACTIVE
                setNextState(OnlineState(context))
            }
            is DisplayText ->
                context.writeMessage(ReadMagneticStripe())
            is GetKsn ->
                if (status == Status.GET_KSN_RAW_CARD) {
                    // A non-empty KSN reply marks the raw data as encrypted, while an empty reply
                    // leaves it unchanged.
                    if (deviceMessage.deviceResponse.size() > 0) {
                        rawCardData!!.setIsEncrypted()
                    }
                    context.writeMessage(Display.Clear)
                }
            else -> super.handleDeviceMessage(deviceMessage)
        }
    }

    private fun handleMsrData(message: RamMessage) {
        try {
            // Parsing may throw. When a raw read is active, the parsed encrypted tracks and
            // encryption mode fill the raw card data.
            card = RamCardData.cardFromRawMsrData(message.deviceResponse).also {
                if (isRawCardRead) {
                    rawCardData = RamRawCardData(
                        it.encryptedTrack1(),
                        it.encryptedTrack2()!!,
                        null,
                        it.encryptionMode()
                    )
                }
            }
        }
        catch (e: Exception) {
            // Outside a raw read, a parse failure is recorded as BadCardRead and rethrown, and the
            // KSN request is skipped.
            if (!isRawCardRead) {
                deviceError(BadCardRead)
                throw e
            }
            // For a raw card read, fall back to the unparsed MSR data.
            else rawCardData = RamRawCardData.cardFromRawMsrData(message.deviceResponse)
        }
        // This is reached after a successful parse or the raw fallback, and it moves the status to
        // GET_KSN_RAW_CARD so the GetKsn reply is accepted.
        getKsn()
    }

    private fun deviceError(errorMessage: RamError) {
        // ERROR_STOP makes the next Display.Clear throw the stored error instead of returning card
        // data.
        status = Status.ERROR_STOP
        this.errorMessage = errorMessage
        context.writeMessage(Display.Clear)
    }

    private fun getKsn() {
        status = Status.GET_KSN_RAW_CARD
        context.writeMessage(GetKsn)
    }

    private enum class Status {
        INACTIVE, CARD_READ, ERROR_STOP, GET_KSN_RAW_CARD
    }
}
