/*
 * Drives the terminal's EMV configuration. An EMV_CONFIG request from the POS first writes the
 * merged contact and contactless settings to the device as EMVCONFIG.XML. It then pushes the same
 * settings as a chain of device commands: clear AIDs, contact, contactless, clear keys, each
 * public key, UI, contactless options, clear scheme data, Visa, Amex. Each reply goes through
 * didMessageSucceed and, only when it carries no RamError, triggers the next command. Status
 * separates the file-write phase from the command phase, and the finished flow returns to the
 * online or offline state chosen at construction.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.chip.TerminalBaseConfig
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.ram.EmvConfigData
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamStatus
import java.io.ByteArrayInputStream

class EmvConfigState(context: RamContext,
                     deviceOnline: Boolean,
                     clessConfigString: String,
                     contactConfigString: String): FileWriteState(context, deviceOnline) {

    private enum class Status {
        INACTIVE,
        WAIT_FOR_CONFIG_WRITE,
        WAIT_FOR_DEVICE_CONFIG
    }

    private val clessConfig = EmvConfigData.parseEmvClessConfig(clessConfigString)
    private val contactConfig = EmvConfigData.parseEmvContactConfig(contactConfigString)
    // AID configs keyed by the terminal application identifier (tag 9F06)
    private val clessAids = HashMap<String, TerminalBaseConfig>().apply {
        // If two configs share an AID, the later one in the list replaces the earlier in the map.
        clessConfig.terminalAidConfigs.forEach { aid -> put(aid.get(0x9F06L), aid) }
    }
    private val contactAids = HashMap<String, TerminalBaseConfig>().apply {
        contactConfig.terminalAidConfigs.forEach { aid -> put(aid.get(0x9F06L), aid) }
    }
    private val publicKeyData = contactConfig.terminalCpaKeyConfigs
    /**
     * Index of the next key in publicKeyData to submit; it starts at 0, so the first
     * ClearPublicKeys reply sends key 0.
     */
    private var publicKeyId = 0

    private var status: Status = Status.INACTIVE

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, status.name)
        when (posMessage.type) {

            PosRequestMessageType.EMV_CONFIG -> {
                // Set before the write starts, so that fileComplete can tell the finished file is
                // the config file and move on to the device commands.
                status = Status.WAIT_FOR_CONFIG_WRITE
                context.configData = EmvConfigData.parseEmvXmlConfig(contactConfig, clessConfig)

                writeEmvConfigFile("EMVCONFIG.XML", EmvConfigData.configDataString(context.configData))
            }

            else -> super.handlePosMessage(posMessage)
        }
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {

        // Data block writes of the file transfer are not logged; every other device message is.
        if (deviceMessage !is RamMessage.DataFileCommand.WriteDataBlock) {
            logDeviceMessage(deviceMessage, "N/A")
        }
        when (deviceMessage) {

            is RamMessage.Emv.ClearAIDList -> {
                didMessageSucceed(deviceMessage) {
                    context.writeMessage(RamMessage.Emv.SetEmvContact(contactConfig))
                }
            }

            is RamMessage.Emv.SetEmvContact -> {
                didMessageSucceed(deviceMessage) {
                    context.writeMessage(RamMessage.Emv.SetEmvCless(contactAids, clessAids, contactConfig, clessConfig))
                }
            }

            is RamMessage.Emv.SetEmvCless -> {
                didMessageSucceed(deviceMessage) {
                    context.writeMessage(RamMessage.Emv.ClearPublicKeys)
                }
            }

            is RamMessage.Emv.ClearPublicKeys,
            is RamMessage.Emv.SubmitPublicKey -> {
                // Both the reply to clearing keys and each key reply call submittedPublicKey,
                // which sends the next key or, once the list is used up, moves on to ConfigureUi.
                didMessageSucceed(deviceMessage) { submittedPublicKey() }
            }

            is RamMessage.Emv.ConfigureUi -> didMessageSucceed(deviceMessage) { context.writeMessage(RamMessage.Emv.SetClessOptions(2000)) }

            is RamMessage.Emv.SetClessOptions -> didMessageSucceed(deviceMessage) { context.writeMessage(RamMessage.Emv.ClearPaymentSystemSpecificData) }

            is RamMessage.Emv.ClearPaymentSystemSpecificData -> didMessageSucceed(deviceMessage) {
                // The contactless config must contain this AID, or the non-null assertion throws;
                // the contact entry may be absent and is passed on as null.
                val visaCless = clessAids["A0000000031010"]!! // Get visa cless
                val visaContact = contactAids["A0000000031010"] // Get visa contact
                context.writeMessage(
                    RamMessage.Emv.SetPaymentSystemSpecificData.Visa(
                        visaCless,
                        clessConfig.terminalGeneralConfig,
                        visaContact,
                        contactConfig.terminalGeneralConfig
                    )
                )
            }

            is RamMessage.Emv.SetPaymentSystemSpecificData.Visa -> didMessageSucceed(deviceMessage) { context.writeMessage(RamMessage.Emv.SetPaymentSystemSpecificData.Amex()) }

            is RamMessage.Emv.SetPaymentSystemSpecificData.Amex -> didMessageSucceed(deviceMessage) { configComplete() }

            else -> super.handleDeviceMessage(deviceMessage)
        }
    }

    /**
     * With two keys, the ClearPublicKeys reply sends key 0 (index becomes 1), and its reply sends
     * key 1 (index 2). The next reply finds 2 == size and sends ConfigureUi; an empty key list
     * goes straight to ConfigureUi.
     */
    private fun submittedPublicKey() {
        if (publicKeyId < publicKeyData.size) {
            val config = publicKeyData[publicKeyId++]
            val rid = config.get(0x9F06L)
            val keyIndex = config.get(0x9F22L)
            val modulus = config.get(0x9F8123L)
            // Only "03" maps to algorithm index 3; every other value becomes 0xff.
            val algoIndex = when(config.get(0x9F8122L)) {
                "03" -> 3
                else -> 0xff
            }
            val expCheck = config.get(0x9F8121L)
            context.writeMessage(RamMessage.Emv.SubmitPublicKey(rid, keyIndex, modulus, algoIndex, expCheck))
        } else {
            context.writeMessage(RamMessage.Emv.ConfigureUi("en", arrayOf("en")))
        }
    }

    private fun writeEmvConfigFile(fileName: String, fileString: String) {
        val bytes = fileString.toByteArray(Charsets.UTF_8)
        // The declared length is the UTF-8 byte count, not the character count, so it stays
        // correct for non-ASCII text.
        val write = FileWriteRequest(fileName, ByteArrayInputStream(bytes), bytes.size.toLong(), HashMap())
        startWriteRequest(write)
    }

    /**
     * Runs completion only when the reply's status is not a RamError. On an error it raises an
     * ErrorPoiEvent with that message and code and sends nothing further, which ends the command
     * chain.
     */
    private fun didMessageSucceed(message: RamMessage, completion: () -> Unit) {
        val error = message.messageStatus as? RamStatus.RamError
        if (error != null) {
            setEvent(ErrorPoiEvent(error.message, error.errorCode))
            return
        }
        completion()
    }

    /**
     * The config file write is the only completion this state expects; a completion in any other
     * status throws.
     */
    override fun fileComplete() {
        when (status) {
            Status.WAIT_FOR_CONFIG_WRITE -> {
                status = Status.WAIT_FOR_DEVICE_CONFIG
                context.writeMessage(RamMessage.Emv.ClearAIDList)
            }
            else -> throw Exception()
        }
    }

    /**
     * Raises the completion event first, then hands control to the online or offline state chosen
     * by deviceOnline at construction.
     */
    private fun configComplete() {
        context.logger.d("Returning to ${if (deviceOnline) "online" else "offline"} state!")
        setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.SET_CONFIG_COMPLETE, null))
        if (deviceOnline) {
            setNextState(OnlineState(context))
        } else {
            setNextState(OfflineState(context, false, false))
        }
    }
}
