/*
 * Runs the tip prompt on a card reader as a state machine driven by reader responses. A PROMPT_TIP
 * request from the POS reads a localized tip form file, or the default one if that read fails. The
 * form is parsed, the display cleared, and a three-preset menu shown. A preset, a custom keyed
 * amount or the cancel key each end in one tip value. The value is held as a pending event until
 * the final display clear is acknowledged, when control passes to OnlineState. Each reply is read
 * against the `status` field, which records what the last command sent to the reader was waiting
 * for.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.tip.PromptForTipRequest
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamStatus
import com.valrefen.ram.forms.FormUtil
import com.valrefen.ram.forms.RamForm
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.Charset
import java.util.Locale

internal class TipPromptState(context: RamContext, posRequestMessage: PosRequestMessage) : AbstractReaderActiveState(context, posRequestMessage) {
    companion object {
        private const val TIP_PROMPT_FORM = "ChkTip.txt"
        private const val TIP_OPTION_1_PLACEHOLDER = "TIPAMOUNT1"
        private const val TIP_OPTION_2_PLACEHOLDER = "TIPAMOUNT2"
        private const val TIP_OPTION_3_PLACEHOLDER = "TIPAMOUNT3"
    }

    /**
     * Parsed tip form, set only when a form file read is answered; it is required once the
     * following display clear is acknowledged.
     */
    private var form: RamForm? = null
    /**
     * Set on PROMPT_TIP; later preset and base-amount reads use `!!`, so they assume this request
     * arrived first.
     */
    private var promptForTipRequest: PromptForTipRequest? = null
    /**
     * Tip result held between finishAndSendData and the acknowledgement of its display clear, so
     * the POS learns of it only once the screen is cleared.
     */
    private var pendingCompletePoiEvent: RequestCompletePoiEvent? = null
    private var status: Status = Status.INACTIVE

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            PosRequestMessageType.PROMPT_TIP -> {
                // The cast throws ClassCastException if a PROMPT_TIP message carries other data.
                promptForTipRequest = posMessage.getData<Any?>() as PromptForTipRequest
                // The localized read is tried first; the DataFileCommand branch falls back to the
                // default file when this read returns a RamError.
                status = Status.READ_FORM_LOCALIZED
                //First check for the optional localized form
                context.writeMessage(RamMessage.DataFileCommand.ReadDataFile(
                        ("/HOST/" + context.config.language + TIP_PROMPT_FORM).toUpperCase(Locale.ROOT)))
                return
            }
            PosRequestMessageType.CANCEL -> {
                // Only asks the reader to stop waiting; the CancelWait reply then moves the state
                // to ERROR_STOP.
                context.logger.d("Attempting to cancel transaction in progress.")
                context.writeMessage(RamMessage.CancelWait)
                return
            }
            else -> {
            }
        }
        // Reached only by message types other than PROMPT_TIP and CANCEL, since both branches
        // return early.
        setEvent(InformationalPoiEvent("Currently unable to handle message: ${posMessage.type.name}"))
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        logDeviceMessage(deviceMessage, status.name)
        val messageStatus = deviceMessage.messageStatus
        when (deviceMessage) {
            is RamMessage.Display.Clear -> {
                when (status) {
                    Status.WAITING_CLEAR_FOR_TIP_PROMPT -> {
                        // This state is entered only after a form has been parsed, so a null form
                        // here means the replies arrived out of order.
                        val form = this.form ?: throw PoiLibFailureException("Form is null!", 3130)
                        when (form.getInputMode()) {
                            RamMessage.UserInputMode.CustomForm -> {
                                when (form.getFormType()) {
                                    RamMessage.RamFormTypes.MenuSelectionEnhanced -> {
                                        // `!!` throws if no prompt file is loaded for the
                                        // configured language code.
                                        val ramPromptFile = context.promptFiles[context.config.language.languageCode]!!
                                        // Status is set before the prompt is written, so the
                                        // ConfirmationPromptEcrScreen reply is read in the new
                                        // state.
                                        status = Status.WAITING_FOR_USER_INPUT
                                        context.progressListener?.onProgressMessage(PoiDeviceProgressMessage.WAITING_FOR_TIP)
                                        context.writeMessage(RamMessage.ConfirmationPromptEcrScreen(
                                                3.toByte(),
                                                FormUtil.getMenuSelectionEnhancedPayload(form, ramPromptFile,
                                                        hashMapOf(TIP_OPTION_1_PLACEHOLDER to " ${promptForTipRequest?.tip1}%",
                                                                TIP_OPTION_2_PLACEHOLDER to " ${promptForTipRequest?.tip2}%",
                                                                TIP_OPTION_3_PLACEHOLDER to " ${promptForTipRequest?.tip3}%"
                                                        )
                                                )))
                                    }
                                    else -> throw PoiLibFailureException("Form not supported: ${form.getFormType()}")
                                }
                            }
                            else -> throw PoiLibFailureException("UserInputMode not supported: ${form.getInputMode()}")
                        }
                    }
                    // Final step of every path that reaches finishAndSendData: the stored event is
                    // emitted and control returns to OnlineState.
                    Status.WAITING_FOR_FINAL_DISPLAY_CLEAR -> {
                        status = Status.INACTIVE
                        setEvent(pendingCompletePoiEvent)
                        setNextState(OnlineState(context))
                    }
                    Status.ERROR_STOP -> {
                        status = Status.INACTIVE
                        setNextState(OnlineState(context))
                        // The next state is set before the throw, so the move to OnlineState is
                        // already recorded when the failure is raised.
                        throw PoiLibFailureException("POS Abort", 3137)
                    }
                    Status.WAITING_CLEAR_FOR_CUSTOM_TIP -> {
                        status = Status.WAITING_FOR_NUMERIC_INPUT
                        context.progressListener?.onProgressMessage(PoiDeviceProgressMessage.ENTER_TIP_AMOUNT)
                        // Status changed first so the ReadKeypad reply passes the
                        // WAITING_FOR_NUMERIC_INPUT check below.
                        context.writeMessage(RamMessage.ReadKeypad(RamMessage.KeypadType.Monetary, FormUtil.getCustomTipPayload()))
                    }
                    else -> throw PoiLibFailureException("TipPromptState unexpected status: $status")
                }
            }
            is RamMessage.DataFileCommand -> {
                when (status) {
                    Status.READ_FORM_LOCALIZED -> {
                        // Any RamError on the localized read, such as a missing file, triggers one
                        // fallback read of the default form.
                        if (messageStatus is RamStatus.RamError) {
                            status = Status.READ_FORM_DEFAULT
                            context.writeMessage(RamMessage.DataFileCommand.ReadDataFile(
                                    ("/HOST/" + TIP_PROMPT_FORM).toUpperCase(Locale.ROOT)))
                        } else {
                            status = Status.WAITING_CLEAR_FOR_TIP_PROMPT
                            val deviceResponse = deviceMessage.deviceResponse.parseAsString(Charset.defaultCharset())
                            this.form = RamForm.parse(deviceResponse)
                            context.writeMessage(RamMessage.Display.Clear)
                        }
                    }
                    // The default read has no further fallback: its reply is parsed as the form
                    // whatever its status.
                    Status.READ_FORM_DEFAULT -> {
                        status = Status.WAITING_CLEAR_FOR_TIP_PROMPT
                        val deviceResponse = deviceMessage.deviceResponse.parseAsString(Charset.defaultCharset())
                        this.form = RamForm.parse(deviceResponse)
                        context.writeMessage(RamMessage.Display.Clear)
                    }
                    else -> {
                        //intentional no-op
                    }
                }
            }
            is RamMessage.CancelWait -> {
                // ERROR_STOP is acted on when this clear is acknowledged, which aborts with code
                // 3137.
                status = Status.ERROR_STOP
                context.writeMessage(RamMessage.Display.Clear)
            }
            is RamMessage.ConfirmationPromptEcrScreen -> {
                // Byte 0 of the reply gives the key pressed; for the enter key, byte 1 gives the
                // chosen menu row.
                val inputType = RamMessage.RamInputType.getInputType(deviceMessage.deviceResponse[0].toInt())
                when (inputType) {
                    RamMessage.RamInputType.EnterKey -> {
                        when (deviceMessage.deviceResponse[1].toInt()) {
                            // Rows 0 to 2 map to tip1 to tip3; row 3 opens custom entry. Any other
                            // row index leaves the state unchanged.
                            0 -> {
                                sendTipPresetAmount(promptForTipRequest!!.tip1)
                            }
                            1 -> {
                                sendTipPresetAmount(promptForTipRequest!!.tip2)
                            }
                            2 -> {
                                sendTipPresetAmount(promptForTipRequest!!.tip3)
                            }
                            3 -> {
                                // The keypad is opened only after this clear is acknowledged.
                                status = Status.WAITING_CLEAR_FOR_CUSTOM_TIP
                                context.writeMessage(RamMessage.Display.Clear)
                            }
                        }
                    }
                    RamMessage.RamInputType.CancelKey -> {
                        // Pressing cancel on the menu is treated as a zero tip, not as an abort.
                        finishAndSendData(BigDecimal.ZERO)
                    }
                    else -> {
                        throw PoiLibFailureException("Unexpected button: ${inputType.name}")
                    }
                }
            }
            is RamMessage.ReadKeypad -> {
                if (status == Status.WAITING_FOR_NUMERIC_INPUT) {
                    handleCustomTipAmount(deviceMessage.deviceResponse.parseAsString(Charset.defaultCharset()))
                } else {
                    throw PoiLibFailureException("Unexpected message: ${RamMessage.ReadKeypad::class.java.simpleName}")
                }
            }
            else -> {
                // Other device messages go to the shared reader-active handling in the base class.
                super.handleDeviceMessage(deviceMessage)
            }
        }
    }

    /**
     * The keyed string is read as hundredths: "1250" gives 12.5, stored as 12.50. Text that is not
     * a number gives a zero tip.
     */
    private fun handleCustomTipAmount(enteredString: String) {
        var tipAmount = BigDecimal.ZERO
        try {
            // Float and double conversion can add binary noise; finishAndSendData rounds the
            // result to two places.
            tipAmount = BigDecimal((enteredString.toFloat() / 100.0f).toDouble())
        } catch (ex: NumberFormatException) {
            //intentional no-op
        }

        finishAndSendData(tipAmount)
    }

    /**
     * Takes the percentage of the request's base amount: 15 on a base of 40.00 gives about 6.0,
     * sent as 6.00 after rounding.
     */
    private fun sendTipPresetAmount(percentage: Int) {
        val tipAmount = BigDecimal(((percentage / 100.0f) * promptForTipRequest!!.baseAmount.toFloat()).toDouble())
        finishAndSendData(tipAmount)
    }

    private fun finishAndSendData(tipAmount: BigDecimal) {
        // Status is set before the clear is written, so its acknowledgement emits the pending
        // event.
        status = Status.WAITING_FOR_FINAL_DISPLAY_CLEAR
        pendingCompletePoiEvent = RequestCompletePoiEvent(
                RequestCompletePoiEvent.ResultType.TIP_COMPLETE,
                tipAmount.setScale(2, RoundingMode.HALF_UP))
        context.writeMessage(RamMessage.Display.Clear)
    }

    /**
     * Each value names what the last reader command is waiting for, and handleDeviceMessage uses
     * it to decide how a reply is read; INACTIVE is the state before PROMPT_TIP and after the flow
     * ends.
     */
    internal enum class Status {
        INACTIVE,
        READ_FORM_LOCALIZED,
        READ_FORM_DEFAULT,
        WAITING_FOR_USER_INPUT,
        ERROR_STOP,
        WAITING_CLEAR_FOR_TIP_PROMPT,
        WAITING_FOR_FINAL_DISPLAY_CLEAR,
        WAITING_CLEAR_FOR_CUSTOM_TIP,
        WAITING_FOR_NUMERIC_INPUT
    }
}
