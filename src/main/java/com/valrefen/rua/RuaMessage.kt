/*
 * Wraps one reader response, or a progress update, as a parameter map with typed accessors and
 * predicates for known error cases. State code passes a message to throwExceptionIfError. That
 * method either returns normally so the caller can carry on, or updates progress and the display
 * through RuaContext and then throws PoiLibFailureException. Most predicates pair
 * ResponseCode.Error with a specific error code or command, and their order in
 * throwExceptionIfError decides which case wins.
 */
package com.valrefen.rua

import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.flow.RuaAbstractState
import com.valnetia.roamreaderunifiedapi.constants.Command
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode
import com.valnetia.roamreaderunifiedapi.constants.ResponseType

class RuaMessage(
        val data: Map<Parameter, Any?>,
        val poiDeviceProgressMessage: PoiDeviceProgressMessage? = null
) {
    /**
     * A progress-only message has an empty map, so every accessor returns null and isSuccess is
     * false.
     */
    constructor(poiDeviceProgressMessage: PoiDeviceProgressMessage) : this(mutableMapOf(), poiDeviceProgressMessage)

    /**
     * The accessors cast without checks: a missing key gives null, but a value of another type
     * throws ClassCastException.
     */
    fun responseCode() = data[Parameter.ResponseCode] as ResponseCode?

    fun isSuccess() = responseCode() == ResponseCode.Success

    fun isError() = responseCode() == ResponseCode.Error

    fun responseType() = data[Parameter.ResponseType] as ResponseType?

    fun command() = data[Parameter.Command] as Command?

    fun errorCode() = data[Parameter.ErrorCode] as ErrorCode?

    fun errorDetails() = data[Parameter.ErrorDetails].toString()

    operator fun get(param: Parameter) = data[param]

    fun isCancelResponse(): Boolean {
        return this.responseCode() == ResponseCode.Error && this.errorCode() == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand
    }

    fun isDeviceRemovedResponse(): Boolean {
        return this.responseCode() == ResponseCode.Error && this.errorCode() == ErrorCode.CardReaderNotConnected
    }

    fun isCardRemovedResponse(): Boolean {
        return this.responseCode() == ResponseCode.Error && this.errorCode() == ErrorCode.CardNotPresentOrNotFullyInserted
    }

    fun isPinEntryAborted(): Boolean {
        return this.responseCode() == ResponseCode.Error && this.errorCode() == ErrorCode.PIN_ENTRY_ABORTED
    }

    fun isTimeoutExpired(): Boolean {
        return this.responseCode() == ResponseCode.Error && this.errorCode() == ErrorCode.TimeoutExpired
    }

    /**
     * Only submissions of AID lists or public keys count here; in throwExceptionIfError their
     * failures are logged and not thrown.
     */
    private fun isConfigurationError(): Boolean {
        return this.responseCode() == ResponseCode.Error && (this.command() == Command.SubmitAIDsList || this.command() == Command.SubmitContactlessAIDsList || this.command() == Command.SubmitPublicKey)
    }

    private fun isReaderBusyForCardRemoval(): Boolean {
        return this.responseCode() == ResponseCode.Error && this.command() == Command.WaitForCardRemoval
    }

    fun isRevertToContactResponse(): Boolean {
        return this.responseCode() == ResponseCode.Error && this.errorCode() == ErrorCode.RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface
    }

    /**
     * Matches the five DOL configuration commands whatever the response code, so a successful DOL
     * response also counts.
     */
    private fun isDolCommand(): Boolean {
        val cmd = this.command()
        return (cmd ==  Command.ConfigureContactlessResponseDOLData
                || cmd ==  Command.ConfigureContactlessOnlineDOLData
                || cmd ==  Command.ConfigureAmountDOLData
                || cmd ==  Command.ConfigureResponseDOLData
                || cmd ==  Command.ConfigureOnlineDOLData
                )
    }

    private fun isReaderBusy(): Boolean {
        return this.responseCode() == ResponseCode.Error && this.errorCode() == ErrorCode.CardReaderBusy
    }

    /**
     * Checks the cases in order and stops at the first match. A cancel response throws only before
     * a transaction has been initiated, with 3133 for a user cancel and 3137 otherwise; after that
     * it is passed over. Every path that does not throw returns false, success included, so
     * callers learn of failure only through the exception.
     */
    fun throwExceptionIfError(context: RuaContext, state: RuaAbstractState): Boolean {
        if (isCancelResponse()) {
            if (!context.hasInitiatedTransaction) {
                context.updateProgress(PoiDeviceProgressMessage.CANCELLED)
                if (context.isUserCancel) {
                    throw PoiLibFailureException("UserCancel", 3133)
                } else {
                    throw PoiLibFailureException("Cancelled by POS", 3137)
                }
            }
        } else if (isDeviceRemovedResponse()) {
            context.updateProgress(PoiDeviceProgressMessage.DECLINED)
            throw PoiLibFailureException("Device was removed!", 8004)
        } else if (isConfigurationError()) {
            context.logger.e("Error configuring AID - ${this.errorCode()}")
            return false
        } else if (isReaderBusyForCardRemoval() || isReaderBusy()){
            return false
        } else if (isPinEntryAborted()) {
            throw PoiLibFailureException("UserCancel", 3133)
        } else if (isDolCommand()) {
            return false
        } else if (isRevertToContactResponse()) {
            return false
        } else if (!isSuccess() && !isCardRemovedResponse()){
            context.updateProgress(PoiDeviceProgressMessage.DECLINED)
            // The display update's result is stored on the state as delayForPrompt before the
            // exception leaves.
            state.delayForPrompt = context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
            // The code comes from mapRuaErrorToPoiErrorCode, and the message lists the command,
            // response code, error code, response type and details.
            throwAsPoiLibFailureException()
        }
        return false
    }

    private fun throwAsPoiLibFailureException(): Nothing = throw PoiLibFailureException("Failed with RUA error: " +
            "Command: '${this.command()}', " +
            "ResponseCode: '${this.responseCode()}', " +
            "ErrorCode: '${this.errorCode()}', " +
            "ResponseType: '${this.responseType()}', " +
            "ErrorDetails: '${this.errorDetails()}'",
            mapRuaErrorToPoiErrorCode(this.errorCode()))

    /**
     * True for a DOL command carrying any error code, even when the response code is not Error.
     */
    fun isDolCommandError(): Boolean {
        return isDolCommand() && errorCode() != null
    }
}
