package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the error codes, each with the reader status word
// and/or the Landi communication callback code that stands for it.
public enum ErrorCode {
    AUDIO_PLAYED_BY_ANOTHER_APPLICATION(null, -8),
    AUDIO_STREAM_INTERRUPTED(null, -7),
    BLUETOOTH_CHANNEL_DISCONNECTED(null, -5),
    CANCEL_EXCHANGE_SUCCESS(null, -6),
    CardBlocked("6983", 1),
    CardExpired("6A81", 1),
    CardNotPresentOrNotFullyInserted("6A88", 1),
    CardNotYetValid("6A80", 1),
    CardReaderBusy("6F01", -3),
    CardReaderGeneralError(null, 1),
    CardReaderNotConnected(null, -2),
    CertificateFilesVersionInfoNotAvailable(null, 1),
    CommandCancelledUponReceiptOfACancelWaitCommand("6F05", 1),
    DEVICE_NOT_DETECTED(null, -1),
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED(null, -100),
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN(null, -101),
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(null, -102),
    DOWNLOAD_ERROR_FILEPATH_WRONG(null, -103),
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED(null, -104),
    DOWNLOAD_ERROR_HANDSHAKE_FAILED(null, -105),
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT(null, -106),
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE(null, -107),
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE(null, -108),
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS(null, -109),
    DOWNLOAD_ERROR_NO_RESPOND_ACK(null, -110),
    DOWNLOAD_ERROR_SUSPEND_FAILED(null, -111),
    DOWNLOAD_ERROR_SUSPEND_OK(null, -112),
    DOWNLOAD_ERROR_UNKNOWN_ERROR(null, -113),
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR(null, -114),
    DOWNLOAD_ERROR_WRONG_FRAM(null, -115),
    ERROR_READING_KSN("6F07", 1),
    G4X_DECODE_CARD_NOT_SUPPORTED(null, 1),
    G4X_DECODE_COMM_ERROR(null, 1),
    G4X_DECODE_CRC_ERROR(null, 1),
    G4X_DECODE_SWIPE_FAIL(null, 1),
    G4X_DECODE_TAP_FAIL(null, 1),
    G4x_DECODE_UNKNOWN_ERROR(null, 1),
    InvalidCommandResponse("6F00", 1),
    InvalidParameters("6A86", 1),
    InvalidTrackData(null, 1),
    MEDIA_SERVICE_TERMINATED_OR_RESTARTED(null, -9),
    NOT_SUPPORTED_BY_READER("6D00", 1),
    PIN_BY_PASS("6F04", 1),
    PIN_ENTRY_ABORTED("6F03", 1),
    RSAKeyNotFound(null, 1),
    ReaderGeneralError(null, 1),
    ReaderInterrupted(null, -10),
    ReaderNotInitialized(null, 1),
    ReaderTimeout(null, -4),
    RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface("6F06", 1),
    RkiModeNotEnabled(null, 1),
    RsaOaepEncyryptionKeyIdNotFound(null, 1),
    RsaOaepFileSystemFailure(null, 1),
    RsaOaepInvalidRequest(null, 1),
    RsaOaepKeyCurrentlyInUse(null, 1),
    RsaOaepKeyNotFound(null, 1),
    RsaOaepKeyWithSameNameExists(null, 1),
    RsaOaepParentCertificateNotFound(null, 1),
    RsaOaepPrimaryKeyNotFound(null, 1),
    RsaOaepSignatureCheckFailed(null, 1),
    RsaOaepValidationFailed(null, 1),
    TRACK_READ_ERROR(null, 1),
    TimeoutExpired("6F02", 1),
    TriggerRkiFailed(null, 1),
    VasBadValue(null, 1),
    VasParameterNotSet(null, 1);

    private final String statusWord;
    private final int code;

    ErrorCode(String statusWord, int code) {
        this.statusWord = statusWord;
        this.code = code;
    }

    /** The error of a reader status word; ReaderGeneralError for one not listed. */
    public static ErrorCode getEnum(String statusWord) {
        for (ErrorCode e : values()) {
            if (e.statusWord != null && e.statusWord.equalsIgnoreCase(statusWord)) {
                return e;
            }
        }
        return ReaderGeneralError;
    }

    /** The error of a Landi communication callback code; ReaderGeneralError for one not listed. */
    public static ErrorCode getEnum(int code) {
        for (ErrorCode e : values()) {
            if (e.code == code && code != 1) {
                return e;
            }
        }
        return ReaderGeneralError;
    }
}
