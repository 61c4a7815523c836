/*
 * Reads a captured signature from the device block by block and hands it to the POS. init checks
 * that the device supports signature capture and requests the first block. Each successful
 * VARIABLE_READ reply is appended to one buffer and triggers the request for the next block. Once
 * sigBlocks blocks have been read, the whole buffer is parsed into a SIG_CAP_COMPLETE event and
 * the device is soft reset back to the online state. A failed read throws PoiLibFailureException.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.sigcap.SigCapResponse;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.sigcap.UppSigCapData;
import com.valrefen.upp.variable.KnownVariableId;
import com.valrefen.upp.variable.VariableMessageStatus;
import com.valrefen.upp.variable.VariableRequestHelper;
import com.valrefen.upp.variable.VariableResponseMessage;

import java.nio.ByteBuffer;

public class SigCapReadState extends AbstractUppDeviceState {

    /**
     * Variable ids are read in this order; sigBlocksIndex picks the next one.
     */
    private final KnownVariableId[] SIG_CAP_BLOCKS = {KnownVariableId.SIGNATURE_BLOCK_1,
            KnownVariableId.SIGNATURE_BLOCK_2,
            KnownVariableId.SIGNATURE_BLOCK_3,
            KnownVariableId.SIGNATURE_BLOCK_4,
            KnownVariableId.SIGNATURE_BLOCK_5,
            KnownVariableId.SIGNATURE_BLOCK_6,
            KnownVariableId.SIGNATURE_BLOCK_7,
            KnownVariableId.SIGNATURE_BLOCK_8,
            KnownVariableId.SIGNATURE_BLOCK_9,
            KnownVariableId.SIGNATURE_BLOCK_10};
    /**
     * Room for 10 blocks of 200 bytes, 2000 bytes in all. sigBlockBuffer appends each reply from
     * the start of sigBlock onward.
     */
    private final int MAX_BLOCK_BYTES = SIG_CAP_BLOCKS.length * 200;
    private final byte[] sigBlock = new byte[MAX_BLOCK_BYTES];
    private final ByteBuffer sigBlockBuffer = ByteBuffer.wrap(sigBlock);
    /**
     * Number of blocks to read, given by the caller. It is compared with sigBlocksIndex after each
     * reply.
     */
    private final int sigBlocks;
    private int sigBlocksIndex = 0;
    private Status status;

    SigCapReadState(final UppContext context, final int sigBlocks) {
        super(context);
        this.sigBlocks = sigBlocks;
    }

    @Override
    protected void init() throws PoiLibFailureException {
        if (!context.isSigCapDevice()) {
            throw new PoiLibFailureException("SigCap is not supported on this device.");
        }
        getSignature();
    }

    @Override
    protected void handlePosMessage(final PosRequestMessage message) throws PoiLibFailureException {
        context.getLogger().w(String.format("Can not handle PosRequestMessage '%s' in state '%s'", message.getType().name(), this.getClass().getCanonicalName()));
        super.handlePosMessage(message);
    }

    @Override
    protected void handleDeviceMessage(final UppMessage message) throws PoiLibFailureException {
        // Messages that arrive outside a block read are only logged.
        if (status == Status.READING_SIG_BLOCKS) {
            handleReadingSigBlock(message);
        } else {
            context.getLogger().i(String.format("Currently unable to handle device message in state '%s' with status: `%s`. UppMessageId: '%s', Payload: '%s'", this.getClass().getCanonicalName(), status.name(), message.getId(), message.getData().parseAsString(UppConstants.UPP_CHARSET)));
        }
    }

    private void handleReadingSigBlock(final UppMessage message) throws PoiLibFailureException {
        validateMessageHeader(message, UppMessageId.VARIABLE_READ);
        VariableResponseMessage responseMessage = new VariableResponseMessage(message);
        if (responseMessage.getStatus() == VariableMessageStatus.SUCCESS) {
            sigBlockBuffer.put(responseMessage.getDataBuffer().toArray());
            // sigBlocksIndex already counts the block just received, since getSignature increments
            // it after sending. With sigBlocks 2, the first reply sees 1 and requests block 2; the
            // second reply sees 2 and finishes.
            if (sigBlocksIndex == sigBlocks) {
                // The full 2000-byte array is parsed, not only the part filled by replies.
                setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.SIG_CAP_COMPLETE, SigCapResponse.scd1(UppSigCapData.parseSigCapData(sigBlock))));
                returnToOnline();
            } else {
                getSignature();
            }
        } else {
            throw new PoiLibFailureException("Error reading sig block data");
        }
    }

    private void returnToOnline() throws PoiLibFailureException {
        // INACTIVE keeps handleDeviceMessage from treating later replies as signature blocks.
        status = Status.INACTIVE;
        context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
        setNextState(new OnlineDeviceState(context));
    }

    private void getSignature() throws PoiLibFailureException {
        status = Status.READING_SIG_BLOCKS;
        // Requests the block at the current index, then advances the index for the next call.
        context.writeMessage(VariableRequestHelper.createVariableReadMessage(SIG_CAP_BLOCKS[sigBlocksIndex]));
        sigBlocksIndex++;
    }

    //VisibleForTesting
    PoiEvent getEventForTesting() {
        return getEvent();
    }

    enum Status {
        INACTIVE,
        READING_SIG_BLOCKS
    }
}
