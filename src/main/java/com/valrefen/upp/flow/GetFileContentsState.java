/*
 * Builds a list of files on the device, with hashes and optionally contents, for a POS
 * DEVICE_FILES_INFO request. The request first reads the device manifest file, possibly across
 * several responses. It then parses separator-delimited records into name and hash, keeping only
 * names that match any of the request's case-insensitive patterns. If contents are requested,
 * getFileContents fetches each listed file in order, one helper per file, and retries a failed
 * read with Base64 conversion or without the host prefix. Both paths finish with a
 * RequestCompletePoiEvent and a return to the online or offline state, according to the
 * constructor flag. A POS CANCEL at any point ends with an aborted error.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.file.PoiDeviceFile;
import com.valrefen.poilib.file.PoiDeviceFilesData;
import com.valrefen.poilib.file.PoiDeviceFilesRequest;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppDeviceConfiguration;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.file.FileContentsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class GetFileContentsState extends AbstractUppDeviceState {
    /**
     * Byte 28 separates the fields of each manifest record.
     */
    private static final byte RECORD_SEPARATOR = 28;

    /**
     * Patterns are added for each request and are not cleared by this class.
     */
    private final List<Pattern> regex = new ArrayList<>();
    private final ArrayList<PoiDeviceFile> manifestFiles = new ArrayList<>();
    private final ArrayList<PoiDeviceFile> fileWithContents = new ArrayList<>();
    private final boolean deviceOnline;
    private final FileContentsHelper manifestHelper;
    /**
     * Points at the next manifest entry to fetch; getFileContents advances it after issuing each
     * request.
     */
    private int currentFileIndex = 0;
    private PoiDeviceFile currentFile;
    private FileContentsHelper currentFileHelper;
    private PoiDeviceFilesRequest request;
    private boolean noFileFilter;
    private Status status;

    GetFileContentsState(UppContext context, boolean deviceOnline) {
        super(context);
        this.deviceOnline = deviceOnline;
        manifestHelper = new FileContentsHelper("manifestcrc.txt", context.isRbaDevice(), false, context.getLogger());
        status = Status.INACTIVE;
    }

    @Override
    protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException {
        switch (message.getType()) {
            case DEVICE_FILES_INFO:
                // Only one request runs at a time; a second request during an active read is
                // reported and dropped.
                if (status != Status.INACTIVE) {
                    setEvent(new InformationalPoiEvent("Pos request ignored because in middle of op: " + status.name()));
                    return;
                }

                final String manifestFilename = manifestHelper.getFilename();
                context.getLogger().i(String.format("Getting file contents for: %s.", manifestFilename));

                request = (PoiDeviceFilesRequest) message.getData();
                // A null or empty file list means every manifest entry is kept.
                noFileFilter = request.getFiles() == null || request.getFiles().isEmpty();
                if (!noFileFilter) {
                    for (String s : request.getFiles()) {
                        regex.add(Pattern.compile(s, Pattern.CASE_INSENSITIVE));
                    }
                }

                context.writeMessage(UppMessageId.GET_FILE_CONTENTS, manifestHelper.getNextRequestMessagePayload());
                status = Status.READING_MANIFEST;
                break;
            case CANCEL:
                setEvent(new ErrorPoiEvent("Get file contents cancelled by POS.", ErrorCodes.ABORTED,
                        new PoiLibFailureException("Get file contents cancelled by POS.", ErrorCodes.ABORTED)));
                // Cancel is honoured in any status, including INACTIVE, and emits an aborted error
                // before leaving the state.
                setNextState(handleNextState());
                break;
            default:
                super.handlePosMessage(message);
                break;
        }
    }

    private boolean shouldAddFilename(String filename) {
        if (noFileFilter) {
            return true;
        }
        return hasRegexMatch(filename);
    }

    private boolean hasRegexMatch(String filename) {
        for (Pattern pattern : regex) {
            // find() matches anywhere in the name, so the pattern "TXT" keeps "CONFIG.TXT" without
            // anchors.
            if (pattern.matcher(filename).find()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        if (message.getId() == UppMessageId.GET_FILE_CONTENTS) {
            if (status == Status.READING_MANIFEST) {
                // parseResponseMessage returns false until the helper has the whole file, and each
                // false answer is followed by a request for the next part.
                if (manifestHelper.parseResponseMessage(message)) {
                    final byte[] fileBytes = manifestHelper.getFinalResponse();
                    final ByteScanner scanner = new ByteScanner(ImmutableByteBuffer.create(fileBytes), UppConstants.UPP_CHARSET);
                    // Each record yields a name and the fifth field as hash; for example,
                    // "A.DAT|x|y|z|1234" (| meaning byte 28) gives name A.DAT and hash 1234, with
                    // the last hash read to the end of the data.
                    while (!scanner.hasReadAll()) {
                        final String filename = scanner.readUntilByte(RECORD_SEPARATOR).parseAsString(UppConstants.UPP_CHARSET);
                        // skip the fields between the name and the hash
                        scanner.readUntilByte(RECORD_SEPARATOR);
                        scanner.readUntilByte(RECORD_SEPARATOR);
                        scanner.readUntilByte(RECORD_SEPARATOR);
                        final String hash = scanner.readUntilByteOrRest(RECORD_SEPARATOR).parseAsString(UppConstants.UPP_CHARSET);
                        if (shouldAddFilename(filename)) {
                            manifestFiles.add(new PoiDeviceFile(filename, hash));
                        }
                    }
                    // Without contents, the result holds only the filtered manifest entries, and
                    // the device configuration is built from the same list.
                    if (request.includeFileContents()) {
                        getFileContents();
                    } else {
                        final UppDeviceConfiguration config = getDeviceConfig();
                        setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO, new PoiDeviceFilesData(config, manifestFiles)));
                        setNextState(handleNextState());
                    }
                } else {
                    context.writeMessage(UppMessageId.GET_FILE_CONTENTS, manifestHelper.getNextRequestMessagePayload());
                }
            } else if (status == Status.READING_FILE_CONTENT) {
                try {
                    if (currentFileHelper.parseResponseMessage(message)) {
                        // The hash comes from the manifest entry, and the filename and contents
                        // come from the helper that read the file.
                        fileWithContents.add(new PoiDeviceFile(currentFileHelper.getFilename(), currentFile.getHash(), currentFileHelper.getFinalResponse()));
                        getFileContents();
                    } else {
                        context.writeMessage(UppMessageId.GET_FILE_CONTENTS, currentFileHelper.getNextRequestMessagePayload());
                    }
                } catch (PoiLibFailureException e) {
                    context.getLogger().e("Error getting file contents: " + currentFile.getFilename(), e);
                    // Retry order: a Base64 conversion failure on a plain read retries as Base64
                    // with the same prefix setting; otherwise a prefixed read retries unprefixed
                    // without Base64; otherwise the file is recorded without contents.
                    if (e instanceof FileContentsHelper.Base64ConversionException && !currentFileHelper.isConvertToBase64()) {
                        currentFileHelper = new FileContentsHelper(currentFile.getFilename(), currentFileHelper.isAddHostPrefix(), true, context.getLogger());
                        context.getLogger().i(String.format("Getting file contents as Base64 for: %s.", currentFileHelper.getFilename()));
                        context.writeMessage(UppMessageId.GET_FILE_CONTENTS, currentFileHelper.getNextRequestMessagePayload());
                    } else if (currentFileHelper.isAddHostPrefix()) {
                        //retry without the host prefix
                        currentFileHelper = new FileContentsHelper(currentFile.getFilename(), false, false, context.getLogger());
                        context.getLogger().i(String.format("Attempting to get file contents for: %s.", currentFileHelper.getFilename()));
                        context.writeMessage(UppMessageId.GET_FILE_CONTENTS, currentFileHelper.getNextRequestMessagePayload());
                    } else {
                        fileWithContents.add(new PoiDeviceFile(currentFileHelper.getFilename(), currentFile.getHash()));
                        // A file that cannot be read still appears in the result, with its hash
                        // but no contents, and the loop moves on.
                        getFileContents();
                    }
                }
            }
        } else {
            // Other message ids are only logged, and the status stays unchanged.
            context.getLogger().w(String.format("Got unexpected device message in GetFileContentsState %s", message.getId().name()));
        }
    }

    private UppDeviceConfiguration getDeviceConfig() {
        return new UppDeviceConfiguration(context, manifestFiles, null, null);
    }

    private void getFileContents() throws PoiLibFailureException {
        // With an empty manifest, size - 1 is -1, so the first call goes straight to completion
        // with an empty list.
        if (currentFileIndex <= manifestFiles.size() - 1) {
            currentFile = manifestFiles.get(currentFileIndex);
            // RBA devices first try with the host prefix, which the error handling can drop on
            // retry.
            currentFileHelper = new FileContentsHelper(currentFile.getFilename(), context.isRbaDevice(), false, context.getLogger());
            context.getLogger().i(String.format("Getting file contents for: %s.", currentFileHelper.getFilename()));
            context.writeMessage(UppMessageId.GET_FILE_CONTENTS, currentFileHelper.getNextRequestMessagePayload());
            status = Status.READING_FILE_CONTENT;
            currentFileIndex++;
        } else {
            context.getLogger().i("File content retrieval complete.");
            final UppDeviceConfiguration config = getDeviceConfig();
            setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO, new PoiDeviceFilesData(config, fileWithContents)));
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

    private enum Status {
        INACTIVE,
        READING_MANIFEST,
        READING_FILE_CONTENT,
        /**
         * These two values are not used by this class.
         */
        READ_CONFIGS,
        READ_VARIABLES,
    }
}
