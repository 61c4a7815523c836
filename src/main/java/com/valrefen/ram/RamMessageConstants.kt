/*
 * Holds the lookup tables that turn numeric status words from the card reader into RamStatus
 * results or RamProgress events, plus the control bytes and size limits used for messages. Each
 * table is a SparseArray keyed by the integer code and filled once inside an apply block, so
 * callers call get(code) and receive null for any code that is not listed. The tables are kept
 * separate because the same number can mean different things in different contexts: 0xFFFF is a
 * PIN-pad cancel in the transaction table but an internal error in the file table. Callers must
 * therefore pick the table that matches the kind of response they are decoding.
 */
package com.valrefen.ram

import android.util.SparseArray
import com.valrefen.poilib.PoiDeviceProgressMessage

/**
 * A Kotlin object, so every table below is built once, when RamMessageConstants is first used, and
 * the same instances are shared by every caller.
 */
object RamMessageConstants {

    /**
     * Maps command-response status words to outcomes. 0x9000 is the only success entry here; every
     * other entry is a RamError, either a shared object such as Timeout or CardRemoved, or a
     * DeviceError, DriverError or UnknownError wrapping a text description.
     */
    val RAM_TRANSACTION_MESSAGES = SparseArray<RamStatus>().apply {
        //STATUS available from command response


        put(0x9000, RamStatus.RamSuccess)

        put(0x8200, RamStatus.RamError.DeviceError("Power could not be applied to the card."))
        put(0x8201, RamStatus.RamError.DeviceError("Card is drawing too much current."))
        // 0x8E00 is put again further down in this block with the same kind of value.
        // SparseArray.put replaces an existing key, so the later entry is the one a lookup
        // returns.
        put(0x8E00, RamStatus.RamError.DeviceError("Card Reader not responding"))

        // 0x8E01 through 0x8E08 are all wrapped as DriverError carrying the reader's description,
        // whereas 0x8E09 to 0x8E0B map to dedicated RamError objects.
        put(0x8E01, RamStatus.RamError.DriverError("Invalid Overall Command Length"))
        put(0x8E02, RamStatus.RamError.DriverError("Invalid Transmitted Data Length"))
        put(0x8E03, RamStatus.RamError.DriverError("Invalid Instruction"))
        put(0x8E04, RamStatus.RamError.DriverError("Instruction not supported by this reader"))
        put(0x8E05, RamStatus.RamError.DriverError("Invalid Parameters"))
        put(0x8E06, RamStatus.RamError.DriverError("Transmitted Data Length does not match Lc"))
        put(0x8E07, RamStatus.RamError.DriverError("Invalid Transmitted Data"))
        put(0x8E08, RamStatus.RamError.DriverError("Last Transmitted byte is not ‘00’"))
        // 0x8E09 maps to the CommandNotValid object, while 0x8E93 further down carries similar
        // text as a DriverError. Code that checks for CommandNotValid therefore does not match
        // 0x8E93.
        put(0x8E09, RamStatus.RamError.CommandNotValid)
        put(0x8E0A, RamStatus.RamError.Timeout)
        put(0x8E0B, RamStatus.RamError.PosCanceled)

        // Between 0x8E81 and 0x8E98, only 0x8E81 and 0x8E84 map to dedicated objects (BadCardRead,
        // CardRemoved). The others are DeviceError or UnknownError with text.
        put(0x8E81, RamStatus.RamError.BadCardRead)
        put(0x8E82, RamStatus.RamError.DeviceError("Card reader communications error"))
        put(0x8E83, RamStatus.RamError.DeviceError("Card reader rejected command"))
        put(0x8E84, RamStatus.RamError.CardRemoved)
        put(0x8E85, RamStatus.RamError.UnknownError("Card not powered up"))
        put(0x8E86, RamStatus.RamError.UnknownError("Card interface general error"))
        put(0x8E90, RamStatus.RamError.UnknownError("Card Expired"))
        put(0x8E91, RamStatus.RamError.UnknownError("Card not yet valid"))
        put(0x8E92, RamStatus.RamError.UnknownError("Invalid card data"))
        put(0x8E93, RamStatus.RamError.DriverError("Command not valid"))
        put(0x8E94, RamStatus.RamError.UnknownError("Transfer Overflow"))
        put(0x8E95, RamStatus.RamError.UnknownError("Waiting for data"))
        put(0x8E96, RamStatus.RamError.UnknownError("Whitelist signature error"))
        put(0x8E97, RamStatus.RamError.UnknownError("RKD failed"))
        put(0x8E98, RamStatus.RamError.UnknownError("S1 Resource Error"))


        // Every code in the 0x8EA0 to 0x8EA4 range is reported as a DriverError.
        put(0x8EA0, RamStatus.RamError.DriverError("P2PE failed"))
        put(0x8EA1, RamStatus.RamError.DriverError("P2PE internal error"))
        put(0x8EA2, RamStatus.RamError.DriverError("P2PE encrypt error"))
        put(0x8EA3, RamStatus.RamError.DriverError("P2PE invalid cert"))
        put(0x8EA4, RamStatus.RamError.DriverError("P2PE length mismatch"))

        // Fleet Card errors
        put(0x8F01, RamStatus.RamError.UnknownError("Fleet card PIN verification failed"))
        put(0x8F02, RamStatus.RamError.UnknownError("Fleet card encryption key not available"))
        put(0x8F03, RamStatus.RamError.UnknownError("TDES DUKPT key not found"))
        put(0x8F04, RamStatus.RamError.UnknownError("TDES DUKPT PIN encryption/MAC calculation failed"))
        put(0x8F05, RamStatus.RamError.UnknownError("TDES DUKPT Key Injection Failed"))
        put(0x8F06, RamStatus.RamError.UnknownError("TDES DUKPT PIN Change failed to complete successfully."))
        put(0x8F07, RamStatus.RamError.UnknownError("Secure Area already exists"))

        // PIN-Pad Canceled by User
        put(0xFFFE, RamStatus.RamError.PinCanceled)

        // PIN-Pad Canceled by User
        put(0xFFFF, RamStatus.RamError.PoiCanceled)

        // Driver Errors
        put(0xC180, RamStatus.RamError.UnknownError("Timed out waiting for SSA handle to become available."))
        // The 0xC180 to 0xC183 block sits in the same table as the EMV codes below. Each code is a
        // separate key, so ordering inside the apply block only matters for duplicated keys.
        put(0xC181, RamStatus.RamError.UnknownError("Unable to obtain SSA handle."))
        put(0xC182, RamStatus.RamError.UnknownError("Timed out waiting for peripheral handle (e.g. smartcard)"))
        put(0xC183, RamStatus.RamError.UnknownError("Unable to obtain peripheral handle (e.g. smartcard)"))

        //Non-Catastrophic device error
        put(0xC1A0, RamStatus.RamError.DeviceError("Battery too low"))
        put(0xC300, RamStatus.RamError.DeviceError("Command not registered"))

        // 0x6383 and 0x6384 are distinct keys that produce the same text.
        put(0x6383, RamStatus.RamError.UnknownError("PIN Try limit already exceeded."))
        put(0x6384, RamStatus.RamError.UnknownError("PIN Try limit already exceeded."))
        // In the 0x63Cx entries, the low hex digit matches the retry count in the text; for
        // example, 0x63C2 reads "2 more retries". 0x63C4 and above are not listed, so get returns
        // null for them.
        put(0x63C0, RamStatus.RamError.UnknownError("PIN verification failed; No more retries are allowed."))
        put(0x63C1, RamStatus.RamError.UnknownError("PIN verification failed; 1 more retry is allowed."))
        put(0x63C2, RamStatus.RamError.UnknownError("PIN verification failed; 2 more retries are allowed."))
        put(0x63C3, RamStatus.RamError.UnknownError("PIN verification failed; 3 more retries are allowed."))

        // Error Codes from Status Codes
        put(0x8E00, RamStatus.RamError.DeviceError("Card Reader not responding"))  // Also in device error
        put(0x8E0C, RamStatus.RamError.UnknownError("Background Magnetic Card reading is in the wrong state for the command that was issued (see section 6.3.1)"))
        put(0x8E0D, RamStatus.RamError.UnknownError("No background magnetic card data available"))

        // EMV Errors
        put(0xC100, RamStatus.RamError.UnknownError("Mandatory EMV TLV data missing"))
        put(0xC101, RamStatus.RamError.UnknownError("Storage Full (too many AIDs or RSA public keys)"))
        put(0xC102, RamStatus.RamError.UnknownError("Non EMV card or card error"))
        put(0xC103, RamStatus.RamError.UnknownError("No mutually supported AIDs"))
        put(0xC104, RamStatus.RamError.UnknownError("AID not in list of mutually supported AIDs"))
        put(0xC105, RamStatus.RamError.UnknownError("DOL not configured"))
        put(0xC106, RamStatus.RamError.UnknownError("RSA Key not found"))
        put(0xC107, RamStatus.RamError.UnknownError("No RSA Keys available"))
        put(0xC108, RamStatus.RamError.UnknownError("Duplicate RSA Key"))
        put(0xC109, RamStatus.RamError.UnknownError("Duplicate AID"))
        // ApplicationBlocked and CardBlocked are the only dedicated objects in the 0xC100 to
        // 0xC10C range; the rest are UnknownError with text.
        put(0xC10A, RamStatus.RamError.ApplicationBlocked)
        put(0xC10B, RamStatus.RamError.CardBlocked)
        put(0xC10C, RamStatus.RamError.UnknownError("Transaction cancelled after allowed number of insertion attempts exceeded"))

        // 0xC184 and 0xC18A both describe a contactless failure that may be retried over contact,
        // yet both are plain UnknownError. Code that wants to react to them has to test the key,
        // not the type.
        put(0xC184, RamStatus.RamError.UnknownError("Revert. Contactless transaction has failed but may be attempted over a contact interface."))
        put(0xC185, RamStatus.RamError.UnknownError("ICC has been inserted but insertion was disabled."))
        put(0xC186, RamStatus.RamError.UnknownError("Contactless Not Permitted (only the contactless interface was enabled, but the contactless transaction was not permitted to start)."))
        put(0xC187, RamStatus.RamError.UnknownError("Contactless Application Error (RAM.04.01 and later)"))
        put(0xC188, RamStatus.RamError.UnknownError("A payment device requested a return to discovery processing for Consumer CVM but the external device controls the PIN-Pad display – the external device should update the display and restart contactless processing."))
        put(0xC189, RamStatus.RamError.UnknownError("Errors (e.g. unhandled transaction type) exist in the risk parameter records submitted using tag DF6B. See Appendix D."))
        put(0xC18A, RamStatus.RamError.UnknownError("Revert. Contactless transaction has failed and may be attempted using contact ICC only but PIN-Pad ICC processing is not enabled."))
        put(0xC18B, RamStatus.RamError.UnknownError("Contactless transaction requires a fallback to present another card message. This would be returned where the POS manages the display."))


    }



    /**
     * Maps EMV progress codes to RamProgress events. ChipInserted, ChipReadError and
     * ChipReadFailure are shared objects; the others are built here from a description, with a
     * PoiDeviceProgressMessage added for some of them.
     */
    val RAM_EMV_PROGRESS = SparseArray<RamProgress>().apply {

        put(0xC000, RamProgress.ChipInserted)
        put(0xC001, RamProgress("Application Selection Commenced"))
        put(0xC002, RamProgress("Application Selection Completed"))
        put(0xC003, RamProgress("First PIN Entry Prompt"))
        put(0xC004, RamProgress("Retry PIN Entry Prompt"))
        put(0xC005, RamProgress("Last PIN Entry Prompt"))
        put(0xC006, RamProgress("PIN Entry In Progress"))
        put(0xC007, RamProgress("PIN Entry Successful"))
        // Entries given a second argument carry a PoiDeviceProgressMessage alongside the text. The
        // remaining entries use the one-argument form.
        put(0xC008, RamProgress("PIN Entry Failed", PoiDeviceProgressMessage.INVALID_PIN))
        put(0xC009, RamProgress.ChipReadError)
        put(0xC00A, RamProgress.ChipReadFailure)
        put(0xC00B, RamProgress("Mag card swipe error, prompting for re-swipe", PoiDeviceProgressMessage.SWIPE_ERROR_TRY_AGAIN))
        put(0xC00C, RamProgress("Mag swipe read OK, prompting for ICC insertion", PoiDeviceProgressMessage.CHIP_CARD_MUST_BE_INSERTED))
        put(0xC00D, RamProgress("Contactless transaction reverted to contact", PoiDeviceProgressMessage.CONTACTLESS_APPLICATION_BLOCKED_PLEASE_INSERT))
        put(0xC00E, RamProgress("Multiple contactless cards presented"))
        put(0xC00F, RamProgress("Cardholder has pressed cancel key", PoiDeviceProgressMessage.CANCELLED))
        put(0xC010, RamProgress("Error reading contactless card", PoiDeviceProgressMessage.BAD_CONTACTLESS_READ))
        put(0xC011, RamProgress("Contactless card still in field"))
        put(0xC012, RamProgress("Cardholder Language Selection Commenced"))
        // 0xC013 to 0xC016 are not listed, so a lookup for any of them returns null.
        put(0xC017, RamProgress("Fallback to other contactless card"))
        // 0xC018 uses the same PoiDeviceProgressMessage as 0xC00D, so both reversions to contact
        // map to the same device message.
        put(0xC018, RamProgress("Contactless transaction reverted to contact (chip)", PoiDeviceProgressMessage.CONTACTLESS_APPLICATION_BLOCKED_PLEASE_INSERT))

    }

    /**
     * Maps file-operation results. Here success is 0x0000, not 0x9000, and 0x0008 maps to
     * ReadHasMoreData, a non-error status. Every other entry is a RamError.
     */
    val RAM_FILE_MESSAGES = SparseArray<RamStatus>().apply {
        // File IO Error Codes
        put(0x0000, RamStatus.RamSuccess)
        put(0x0008, RamStatus.ReadHasMoreData)
        put(0xEF73, RamStatus.RamError.UnknownError("Path specifies a file, not a directory"))
        put(0xEF75, RamStatus.RamError.UnknownError("File is still open"))
        put(0xEF77, RamStatus.RamError.UnknownError("Cannot move a directory to become a descendant of itself"))
        put(0xEF7B, RamStatus.RamError.UnknownError("Disk full"))
        put(0xEF7C, RamStatus.RamError.UnknownError("Directory cannot be deleted, because it is not empty"))
        put(0xEF7F, RamStatus.RamError.UnknownError("Names ending '-' are reserved to the system"))
        put(0xEF80, RamStatus.RamError.UnknownError("Too many files are open"))
        put(0xEF82, RamStatus.RamError.UnknownError("File already open for writing"))
        put(0xEF88, RamStatus.RamError.UnknownError("File already exists"))
        put(0xEF89, RamStatus.RamError.UnknownError("File is corrupted"))
        put(0xEF8A, RamStatus.RamError.UnknownError("Directory structure too deep"))
        put(0xEF8B, RamStatus.RamError.UnknownError("Pathname specified is too long"))
        put(0xEF8C, RamStatus.RamError.UnknownError("DFS volume not found"))
        put(0xEF8D, RamStatus.RamError.UnknownError("File locked in range accessed"))
        put(0xEF93, RamStatus.RamError.UnknownError("Access denied"))
        put(0xEF96, RamStatus.RamError.UnknownError("Path does not exist"))
        put(0xEF97, RamStatus.RamError.UnknownError("Illegal pathname specified"))
        put(0xAFFF, RamStatus.RamError.UnknownError("Order not implemented"))
        put(0xFFE8, RamStatus.RamError.UnknownError("Invalid parameter"))
        // FileTooLongToUpload is the only dedicated RamError object in this table; the other
        // failures are UnknownError with text.
        put(0xFFF2, RamStatus.RamError.FileTooLongToUpload)
        put(0xFFF4, RamStatus.RamError.UnknownError("Max number of pending downloads reached; or File upload already in progress; or Directory listing already in progress"))
        put(0xFFF8, RamStatus.RamError.UnknownError("Invalid SSA handle"))
        put(0xFFFC, RamStatus.RamError.UnknownError("Insufficient system resources available"))
        // Unlike RAM_TRANSACTION_MESSAGES, where 0xFFFF maps to PoiCanceled, this table maps
        // 0xFFFF to an internal error. Decoding a file response with the transaction table would
        // report a cancel instead.
        put(0xFFFF, RamStatus.RamError.UnknownError("Internal Error"))
    }

    /**
     * Single-byte control values, declared internal so they are visible only within this module.
     */
    internal const val DLE: Byte = 0x07
    internal const val STX: Byte = 0x02
    internal const val ETX: Byte = 0x03

    /**
     * ACK0 and ACK1 are two distinct acknowledgement bytes, and both differ from NAK.
     */
    internal const val ACK0: Byte = 0x06
    internal const val ACK1: Byte = 0x05
    internal const val NAK: Byte = 0x15

    /**
     * Payload size is derived from the message limit: 8192 - 2 = 8190. Changing either
     * MAX_MESSAGE_SIZE or EXTRA_MESSAGE_SPACE moves MAX_PAYLOAD_SIZE with it.
     */
    internal const val EXTRA_MESSAGE_SPACE = 2
    internal const val MAX_MESSAGE_SIZE = 8192
    internal const val MAX_PAYLOAD_SIZE = MAX_MESSAGE_SIZE - EXTRA_MESSAGE_SPACE
    internal const val LOW_BYTE_OFFSET = 0x20
}
