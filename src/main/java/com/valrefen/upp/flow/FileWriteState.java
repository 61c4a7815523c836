/*
 * Streams a file to the payment device in numbered chunks and reports progress to the POS and on
 * the device screen. A POS FILE_WRITE request sets up an eight-bit encoding stream and a chunker
 * through init and sends the first chunk. Each later chunk is sent when a device response arrives,
 * or, in fast-download mode, right away by re-posting FILE_WRITE to this same state. After the
 * last chunk, the next device response produces a completion event. A POS CANCEL sends an abort,
 * and the next device response ends the state with an error.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.FileWriteRequest;
import com.valrefen.poilib.FileWriteResponse;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.FileWritePoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.util.ByteChunker;
import com.valrefen.poilib.util.EightBitEncodingStream;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.file.FileRequestHelper;
import com.valrefen.upp.file.FileResponseHelper;
import com.valrefen.upp.file.UppFileWriteOptions;
import com.valrefen.upp.forms.FormsRequestHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileWriteState extends AbstractUppDeviceState {
    /**
     * Progress prompts are sent only when the percentage has changed and more than this many
     * milliseconds have passed since the last one.
     */
    private static final int SCREEN_UPDATE_MS_DELAY = 300;

    private final boolean deviceOnline;
    /**
     * Starting at -1 and 0 means the first chunk always passes shouldUpdateUI, because no integer
     * percent equals -1 and the current time is far past 0.
     */
    private int lastUpdatePercent = -1;
    private long lastUpdateTime = 0;
    private int segmentNumber;
    private Status status;
    private ByteChunker chunker;
    private EightBitEncodingStream encodingStream;
    private UppFileWriteOptions options;
    /**
     * Combined with encodingStream.hasMore() in sendMessage, this selects the segment type byte,
     * so init must reset it for every new file.
     */
    private boolean isFirstMessage;
    private int maxMessageSize;

    FileWriteState(
            UppContext context,
            boolean deviceOnline) {
        super(context);
        this.deviceOnline = deviceOnline;
        // The chunk size in init is derived from this limit, so RBA devices get smaller segments
        // than other devices.
        maxMessageSize = context.isRbaDevice() ? RBA_MAX_MESSAGE_SIZE : UPP_MAX_MESSAGE_SIZE;
        status = Status.INACTIVE;
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        // Responses count only while a write is active; each one is validated before the next
        // chunk is sent, and a response in INACTIVE state is ignored.
        if (status == Status.WRITING_FILE) {
            FileResponseHelper.validateResponse(message);
            handleNextMessage(true);
        }
        else if (status == Status.CANCELLED) {
            // The first device response after the abort payload ends the operation, whatever that
            // response contains.
            setEvent(new ErrorPoiEvent("Cancelled by POS", ErrorCodes.ABORTED)); 
            setNextState(handleNextState());
        }
    }

    @Override
    protected DeviceState<UppMessage> getErrorState() {
        return handleNextState();
    }

    private DeviceState<UppMessage> handleNextState() {
        if (deviceOnline) {
            return new OnlineDeviceState(context);
        } else {
            return new OfflineDeviceState(context);
        }
    }

    @Override
    protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException {
        switch (message.getType()) {
            case FILE_WRITE:
                // Ignoring FILE_WRITE while cancelled also stops the self-posted fast-download
                // requests from sending further chunks.
                if (status == Status.CANCELLED) {
                    return;
                }
                if (status == Status.INACTIVE) {
                    FileWriteRequest fw = (FileWriteRequest) message.getData();
                    HashMap<String, Object> extraInfo = fw.getExtraInfo();
                    // With isfirmware set to true in extraInfo, the target name is replaced by the
                    // fixed firmware filename before the length check, while size, stream and
                    // extraInfo are kept.
                    Boolean isTable = extraInfo != null ? (Boolean) extraInfo.get("isfirmware") : null;
                    if (isTable != null && isTable) {
                        fw = new FileWriteRequest("FIRMWARE.OGZ", fw.getInputStream(), fw.getSize(), extraInfo);
                    }

                    // The limit is checked against the request filename, not any "filename"
                    // override that init later takes from extraInfo.
                    int maxLength = (context.isRbaDevice()) ? 13 : 15;
                    if (fw.getFilename().length() > maxLength) {
                        throw new IllegalArgumentException("Target filename must be " + maxLength + " characters or less!");
                    }

                    init(fw);
                    status = Status.WRITING_FILE;
                }
                // When already WRITING_FILE, as with a re-posted fast-download request, init is
                // skipped and only the next chunk is sent.
                handleNextMessage(false);
                // In fast mode the state sends chunks back to back by queuing another FILE_WRITE
                // for itself rather than waiting for each device response.
                if (options.isFastDownload() && encodingStream.hasMore()) {
                    passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.FILE_WRITE), false);
                    setNextState(this);
                }
                break;
            case CANCEL:
                // The abort is sent only if a write has started; a CANCEL while INACTIVE has no
                // effect.
                if (status != Status.INACTIVE) {
                    context.writeMessage(UppMessageId.FILE_WRITE, FileRequestHelper.ABORT_PAYLOAD);
                    status = Status.CANCELLED;
                }
                break;
            default:
                super.handlePosMessage(message);
                break;
        }
    }

    private void handleNextMessage(final boolean fromDeviceMessage) throws PoiLibFailureException {
        if (encodingStream.hasMore()) {
            sendMessage();
        }
        else if (fromDeviceMessage) {
            status = Status.INACTIVE;
            // Firmware writes ask the context to keep the heartbeat timer running across the state
            // change.
            if (options.isFirmware()) {
                context.keepHeartbeatTimerRunning();
            }
            setNextState(handleNextState());
            final FileWriteResponse writeResponse = new FileWriteResponse(options.getFileName(), options.isFirmware());
            setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE, writeResponse));
        }
    }

    private double getPercentDone() {
        // Progress is measured on the original input, not the encoded output; for example, 5000 of
        // 20000 bytes read gives 0.25, which becomes 25.
        return (double) encodingStream.bytesReadFromOriginalStream() / (double) encodingStream.originalStreamSize();
    }

    private int getPercentDoneAsInt() {
        return (int) (getPercentDone() * 100d);
    }

    private boolean shouldUpdateUI(int percent, long time) {
        return percent != lastUpdatePercent && time - lastUpdateTime > SCREEN_UPDATE_MS_DELAY;
    }

    private void sendMessage() throws PoiLibFailureException {
        try {
            final int percent = getPercentDoneAsInt();
            final long time = System.currentTimeMillis();
            if (shouldUpdateUI(percent, time)) {
                setEvent(new FileWritePoiEvent(options.getFileName(), getPercentDone()));
                final String progressMessage = String.format(Locale.US, "%s - %d%%", options.getFileName(), percent);
                context.writeMessageIgnoreAckLogging(
                        UppMessageId.FORM_ENTRY,
                        FormsRequestHelper.getMessagePromptPayload(progressMessage));
                lastUpdatePercent = percent;
                lastUpdateTime = time;
            }

            final ImmutableByteBuffer chunk = chunker.getNextChunk();
            final byte messageType;
            // The type depends on whether data remains after taking this chunk: 0x00 for a
            // single-chunk file, 0x01 for the first of several, 0x02 for middle chunks and 0x03
            // for the last.
            if (encodingStream.hasMore()) {
                if (isFirstMessage) {
                    messageType = 0x01;
                    isFirstMessage = false;
                }
                else {
                    messageType = 0x02;
                }
            }
            else {
                if (isFirstMessage) {
                    messageType = 0x00;
                }
                else {
                    messageType = 0x03;
                }
            }
            final byte[] payload = FileRequestHelper.createFileWritePayload(messageType, segmentNumber++, chunk, options);
            // Only middle segments skip ack logging; first, last and single segments use the
            // normal write.
            if (messageType == 0x02) {
                context.writeMessageIgnoreAckLogging(UppMessageId.FILE_WRITE, payload);
            }
            else {
                context.writeMessage(UppMessageId.FILE_WRITE, payload);
            }
        }
        catch (Exception e) {
            throw new PoiLibFailureException("Failed to write file message", e);
        }
    }

    /**
     * Fast download is on by default, except for RBA devices connected over IP or Bluetooth.
     */
    private boolean determineDefaultFastDownload() {
        if (!context.isRbaDevice()) {
            return true;
        }
        else { //RBA
            if (context.isIpOrBluetoothDevice()) {
                return false;
            }
            else { //RBA serial
                return true;
            }
        }
    }

    private void init(final FileWriteRequest request) {
        String fileName = request.getFilename();
        // If extraInfo has no "isfirmware" entry, the file is treated as firmware.
        boolean isFirmware = true;
        boolean async = determineDefaultFastDownload();

        if (request.getExtraInfo() != null) {
            for (Map.Entry<String, Object> entry : request.getExtraInfo().entrySet()) {
                final String key = entry.getKey();
                final Object value = entry.getValue();
                // Keys are matched case-insensitively; values must be a String and a Boolean, or
                // the casts throw.
                switch (key.toLowerCase()) {
                    case "filename":
                        fileName = (String) value;
                        break;
                    case "isfirmware":
                        isFirmware = (Boolean) value;
                        break;
                }
            }
        }

        options = new UppFileWriteOptions(fileName, isFirmware == false, async, isFirmware);

        // For example, an RBA write of a 12-character filename gives chunks of 4079 - 12 = 4067
        // bytes.
        final int chunkSize = maxMessageSize - request.getFilename().length();
        encodingStream = new EightBitEncodingStream(request.getInputStream(), request.getSize());
        chunker = new ByteChunker(chunkSize, encodingStream);
        isFirstMessage = true;
        segmentNumber = 0;
    }

    private enum Status {
        INACTIVE,
        WRITING_FILE,
        CANCELLED, 
        ;
    }

    private static final int RBA_MAX_MESSAGE_SIZE = 4079;
    private static final int UPP_MAX_MESSAGE_SIZE = 8080;
}
