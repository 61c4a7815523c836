package com.valrefen.ram

import com.valrefen.poilib.ErrorCodes

/**
 * The outcome of a RAM command, from its status word (RamMessageConstants): success, a read with more data to come, or an
 * error with its message and the poilib error code it is reported under.
 */
sealed class RamStatus {
    /**
     * Only RamError is an error; ReadHasMoreData is not.
     */
    val isError: Boolean get() = this is RamError

    object RamSuccess : RamStatus()

    object ReadHasMoreData : RamStatus()

    sealed class RamError(val message: String, val errorCode: Int) : RamStatus() {
        /** Details the reader sent with the error (its payload, as hex), when it sent any. */
        var extraMessage: String? = null

        class DeviceError(message: String) : RamError(message, ErrorCodes.DEVICE_ERROR)
        class DriverError(message: String) : RamError(message, ErrorCodes.DRIVER_ERROR)
        class UnknownError(message: String) : RamError(message, ErrorCodes.UNKNOWN_ERROR)
        /**
         * Several errors share one poilib code, for example DRIVER_ERROR or USER_CANCELLED, so the
         * code alone does not tell them apart; the message does.
         */
        object CommandNotValid : RamError("Command not valid", ErrorCodes.DRIVER_ERROR)
        object Timeout : RamError("Timeout", ErrorCodes.DEVICE_TIMEOUT)
        object PosCanceled : RamError("POS Abort", ErrorCodes.ABORTED)
        object PoiCanceled : RamError("Canceled on the device", ErrorCodes.USER_CANCELLED)
        object PinCanceled : RamError("PIN entry canceled", ErrorCodes.USER_CANCELLED)
        object BadCardRead : RamError("Bad card read", ErrorCodes.BAD_CARD)
        object CardRemoved : RamError("Card removed prematurely", ErrorCodes.CARD_REMOVED_PREMATURELY)
        object ChipDecline : RamError("Chip decline", ErrorCodes.CHIP_DECLINE)
        object ApplicationBlocked : RamError("EMV application blocked", ErrorCodes.EMV_APPLICATION_BLOCKED)
        object CardBlocked : RamError("Card blocked", ErrorCodes.CARD_BLOCKED)
        object FileTooLongToUpload : RamError("File too long to upload", ErrorCodes.DRIVER_ERROR)

        /**
         * For example "Timeout: Timeout".
         */
        override fun toString(): String = "${javaClass.simpleName}: $message"
    }
}
