/*
 * Configures value-added services on the reader as a chain of writes, one per device reply, then
 * hands control back to the card-read state it was built with. A VAS_SETUP request stores the
 * config; RBA devices first write a contactless-mode setting, then every device enables VAS, sets
 * the mode, clears the merchant list and registers merchants one per reply. The status field alone
 * picks the next write, and only the enable reply's content is checked. When the merchants run
 * out, returnState becomes the next state and gets a VAS_SETUP request. A CANCEL sends
 * device-specific reset messages and the reply to them is handed to the base class as a CANCEL.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.vas.GoogleVasMerchant;
import com.valrefen.poilib.vas.VasMerchant;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.config.ConfigElementRequest;
import com.valrefen.upp.config.ConfigRequestHelper;
import com.valrefen.upp.config.KnownConfigId;
import com.valrefen.upp.vas.VasDataHelper;

public class VasConfigState extends AbstractUppDeviceState {
    /**
     * Resumed when configuration ends, receiving a VAS_SETUP request.
     */
    private final CardReadState returnState;
    private Status status = Status.INACTIVE;
    /**
     * Index of the merchant being written; also advanced past skipped Google merchants and reset
     * to 0 when the list ends.
     */
    private int vasMerchantsIndex = 0;
    /**
     * Once set, later Google merchants are skipped on RBA devices; cleared at each setup.
     */
    private boolean hasRegisteredGoogleMerchant = false;
    private VasSetupConfig config;

    VasConfigState(UppContext context, CardReadState returnState) {
        super(context);
        this.returnState = returnState;
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        // The handlers read the message only in WAITING_FOR_ENABLE_VAS; elsewhere the reply just
        // triggers the next step.
        switch (status) {
            case WAITING_FOR_VAS_CONFIG:
                handleWaitingForVasConfig();
                break;
            case WAITING_FOR_ENABLE_VAS:
                handleWaitingForEnableVas(message);
                break;
            case WAITING_FOR_VAS_MODE_SET:
                handleWaitingForVasModeSet();
                break;
            case WAITING_FOR_CLEAR_MERCHANT_LIST:
                handleWaitingForClearMerchantList();
                break;
            case WAITING_FOR_VAS_MERCHANT_SET:
                handleWaitingForVasMerchantSet();
                break;
            case WAITING_FOR_DISABLE_VAS:
                // The reply to the reset messages finishes cancellation through the base class.
                super.handlePosMessage(new PosRequestMessage(PosRequestMessageType.CANCEL));
                break;
            // This also covers the INACTIVE status if a device message arrives before VAS_SETUP or
            // CANCEL.
            default:
                context.getLogger().i("Received device message in unready status: " + status.name());
                break;
        }

    }

    @Override
    protected void handlePosMessage(PosRequestMessage posMessage) throws PoiLibFailureException {
        // Any other POS request type is ignored here, with no call to the base class.
        switch (posMessage.getType()) {
            case VAS_SETUP:
                // Stored before setup because later steps read the mode and merchant list from it.
                this.config = (VasSetupConfig) posMessage.getData();
                setupVas();
                break;
            case CANCEL:
                disableVas();
                break;
        }
    }

    private void setupVas() throws PoiLibFailureException {
        hasRegisteredGoogleMerchant = false;
        // RBA devices wait for a reply to the contactless-mode write; other devices go straight to
        // the enable step.
        if (context.isRbaDevice()) {
            context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(new ConfigElementRequest(KnownConfigId.CONTACTLESS_MODE, String.valueOf(9))));
            status = Status.WAITING_FOR_VAS_CONFIG;
        } else {
            handleWaitingForVasConfig();
        }
    }

    private void disableVas() throws PoiLibFailureException {
        status = VasConfigState.Status.WAITING_FOR_DISABLE_VAS;
        if (context.isRbaDevice()) {
            // RBA devices get a delay, a stop-action soft reset and an offline message; others get
            // a cancel-transaction soft reset and a VAS disable.
            context.addDelay(1000);
            context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD);
            context.writeMessage(UppMessageId.OFFLINE, UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
        } else {
            context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
            context.writeMessage(UppMessageId.VAS, UppMessageConstants.DISABLE_VAS);
        }
    }

    private void handleWaitingForVasConfig() throws PoiLibFailureException {
        context.writeMessage(UppMessageId.VAS, UppMessageConstants.ENABLE_VAS);
        status = Status.WAITING_FOR_ENABLE_VAS;
    }

    private void handleWaitingForEnableVas(UppMessage message) throws PoiLibFailureException {
        // Only a reply whose first two data bytes are '6' and '0' lets setup continue; any other
        // fails as not supported.
        if (message.getData().get(0) == '6' && message.getData().get(1) == '0') {
            context.writeMessage(UppMessageId.VAS, VasDataHelper.getVasModePayload(config.vasMode));
            status = Status.WAITING_FOR_VAS_MODE_SET;
        } else {
            throw new PoiLibFailureException("VAS Not Supported on this version of RBA/UPP!", ErrorCodes.NOT_SUPPORTED);
        }
    }

    private void handleWaitingForVasModeSet() throws PoiLibFailureException {
        // The clear-list payload differs between RBA and other devices.
        context.writeMessage(UppMessageId.VAS, context.isRbaDevice() ? UppMessageConstants.CLEAR_MERCHANT_LIST_RBA : UppMessageConstants.CLEAR_MERCHANT_LIST_UPP);
        status = VasConfigState.Status.WAITING_FOR_CLEAR_MERCHANT_LIST;
    }

    private void handleWaitingForClearMerchantList() throws PoiLibFailureException {
        writeMerchantList();
    }

    private void handleWaitingForVasMerchantSet() throws PoiLibFailureException {
        // Each merchant reply moves to the next entry; reaching the list size, or lacking a config
        // or list, ends setup, e.g. with two merchants, index 0 is written, then 1, then 2
        // returns.
        vasMerchantsIndex++;
        if (config == null || config.vasMerchantList == null || vasMerchantsIndex == config.vasMerchantList.size()) {
            vasMerchantsIndex = 0;
            returnToCardReadState();
        } else {
            writeMerchantList();
        }
    }

    private void writeMerchantList() throws PoiLibFailureException {
        VasMerchant vasMerchant = getNextMerchant();
        // Null means the list is absent or every remaining entry was skipped.
        if (vasMerchant == null) {
            vasMerchantsIndex = 0;
            returnToCardReadState();
        } else {
            // Set before writing, so on RBA devices only the first Google merchant is registered.
            if(vasMerchant instanceof GoogleVasMerchant) {
                hasRegisteredGoogleMerchant = true;
            }

            byte[] payload = VasDataHelper.createVasMerchantPayload(vasMerchant);
            context.writeMessage(UppMessageId.VAS, payload);
            status = VasConfigState.Status.WAITING_FOR_VAS_MERCHANT_SET;
        }
    }

    /**
     * Returns the merchant at the current index, recursing past skipped Google merchants: all of
     * them on non-RBA devices, and any after the first on RBA devices; e.g. on RBA with [G1, A,
     * G2], G1 and A are written and G2 is skipped, leaving index 3 and a null result. Expects
     * config to be set.
     */
    private VasMerchant getNextMerchant() {
        if (config.vasMerchantList == null || vasMerchantsIndex >= config.vasMerchantList.size()) {
            return null;
        } else {
            VasMerchant vasMerchant = config.vasMerchantList.get(vasMerchantsIndex);
            if(vasMerchant instanceof GoogleVasMerchant) {
                if (context.isRbaDevice()) {
                    if (hasRegisteredGoogleMerchant) {
                        vasMerchantsIndex++;
                        context.getLogger().i("Skipping Google VAS Merchant: " + vasMerchant.getId() +
                                " since the current device only supports registering 1 VAS merchant.");
                        vasMerchant = getNextMerchant();
                    }
                } else {
                    vasMerchantsIndex++;
                    context.getLogger().i("Skipping Google VAS Merchant: " + vasMerchant.getId() +
                            " since the current device does not support Google VAS.");
                    vasMerchant = getNextMerchant();
                }
            }

            return vasMerchant;
        }
    }

    private void returnToCardReadState() {
        status = Status.INACTIVE;
        setNextState(returnState);
        // The request is built with only its type.
        passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.VAS_SETUP));
    }

    /**
     * Declaration order does not follow the order of the setup steps.
     */
    protected enum Status {
        INACTIVE, WAITING_FOR_VAS_CONFIG, WAITING_FOR_ENABLE_VAS, WAITING_FOR_DISABLE_VAS, WAITING_FOR_VAS_MODE_SET, WAITING_FOR_CLEAR_MERCHANT_LIST, WAITING_FOR_VAS_MERCHANT_SET
    }
}
