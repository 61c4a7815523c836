package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;

/**
 * Utility class for handling UPP save/restore logic
 */
final class SaveRestoreHelper {

    private SaveRestoreHelper() {

    }

    /**
     * Returns true if the given device requires handling of Save/Restore state (RBA device in an EMV read flow)
     *
     * @param context     The applicable UppContext
     * @param currentFlow The current transaction flow
     * @return true if the given context requires Save/Restore state. False otherwise.
     */
    static boolean requiresSaveRestoreState(final UppContext context, final AbstractUppDeviceState currentFlow) {
        // Only RBA devices take part, and only while an EMV contact or contactless read is in
        // progress.
        return context.isRbaDevice() &&
                (currentFlow instanceof EmvReadState || currentFlow instanceof AbstractEmvContactlessReadState);
    }

    /**
     * Sends a 'save state' message command to the device
     *
     * @param context The applicable UppContext
     */
    static void sendSaveState(final UppContext context) throws PoiLibFailureException {
        // 'S' asks the device to save its state; 'R' in sendRestoreState restores it on the same
        // message ID.
        context.writeMessage(UppMessageId.SAVE_RESTORE_STATE, new byte[]{'S'});
    }

    /**
     * Sends a 'restore state' message command to the device
     *
     * @param context The applicable UppContext
     */
    static void sendRestoreState(final UppContext context) throws PoiLibFailureException {
        context.writeMessage(UppMessageId.SAVE_RESTORE_STATE, new byte[]{'R'});
    }

    /**
     * Validates that the first byte in the given {@link UppMessage} matches the '0' character
     *
     * @param message The save/restore state response from the device
     * @return true if the first byte is '0'. False otherwise.
     */
    static boolean validateSaveRestoreStateMessage(final UppMessage message) {
        // Only '0' counts as success; any other first byte is treated as a failed save or restore.
        return message.getFirstByte() == '0';
    }
}
