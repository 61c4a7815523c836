package com.valrefen.upp.file;

import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

public final class FileRequestHelper {

    /**
     * Single-byte payload 57, the ASCII character '9'.
     */
    public static final byte[] ABORT_PAYLOAD = new byte[] { 57 };

    /**
     * Record type values written as the first field of a FILE_WRITE payload.
     */
    public static final int SINGLE_PAYLOAD_RECORD = 0;
    public static final int MULTI_PAYLOAD_FIRST_RECORD = 1;
    public static final int MULTI_PAYLOAD_CONTINUATION_RECORD = 2;
    public static final int MULTI_PAYLOAD_LAST_RECORD = 3;
    public static final int SET_RKIVERSION = 4;
    public static final int INSTALL_RECORD = 5;

    public static final int EIGHT_BIT_ENCODING_FLAG = 8;

    private FileRequestHelper() {
    }

    /**
     * Create a UppMessage to find a file on the device
     */
    public static UppMessage createFindFileMessage(final String fileName) {
        return new UppMessage(UppMessageId.FIND_FILE, createFindFilePayload(fileName));
    }

    /**
     * Create a UppMessage to remove a file from the device
     */
    public static UppMessage createFileDeleteMessage(final String fileName) {
        return new UppMessage(UppMessageId.FILE_DELETE, createDeleteFilePayload(fileName));
    }

    /**
     * Create a UppMessage to install a file on the device
     */
    public static UppMessage createInstallFileMessage(final String fileName) {
        // Install reuses FILE_WRITE, and is distinguished only by INSTALL_RECORD as the record
        // type.
        return new UppMessage(UppMessageId.FILE_WRITE, createInstallFilePayload(fileName));
    }

    /**
     * Create a UppMessage to write a file to the device
     */
    public static UppMessage createFileWriteMessage(final int record, final int block, final ImmutableByteBuffer data,
            final UppFileWriteOptions writeOptions) {
        return new UppMessage(UppMessageId.FILE_WRITE, createFileWritePayload(record, block, data, writeOptions));
    }

    /**
     * @param fileName name of the file to install
     *
     * @return payload specific to the FILE_WRITE UPP message
     */
    static byte[] createInstallFilePayload(final String fileName) {
        final UppPayloadBuilder builder = new UppPayloadBuilder();
        // Record group "00" and no file data, unlike regular write records, which use groups 01 to
        // 99.
        builder.add(INSTALL_RECORD) // install record type
                .add(EIGHT_BIT_ENCODING_FLAG) // 8-bit encoding
                .add("00") // record group
                .add("0000") // reserved
                .add("0") // unpack, false
                .add("1") // fast download, true
                .add(fileName); // name of file
        return builder.build();
    }

    /**
     * @param fileName name of the file
     *
     * @return payload specific to the FIND_FILE UPP message
     */
    static byte[] createFindFilePayload(final String fileName) {
        // Whitespace-only names are rejected as well as null and empty ones.
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot pass null or empty filename!");
        }
        final UppPayloadBuilder builder = new UppPayloadBuilder();
        // The file name is terminated by a field separator before the trailing true flag.
        builder.add(fileName).fs() // file name
                .add(true);
        return builder.build();
    }

    /**
     * @param fileName name of the file
     *
     * @return payload specific to the FILE_DELETE UPP message
     */
    static byte[] createDeleteFilePayload(final String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot pass null or empty filename!");
        }
        final UppPayloadBuilder builder = new UppPayloadBuilder();
        builder.add(fileName); // file name
        return builder.build();
    }

    /**
     * @param record one of :
     * - SINGLE_PAYLOAD_RECORD - a single payload
     * - MULTI_PAYLOAD_FIRST_RECORD - first record of multiple payloads
     * - MULTI_PAYLOAD_CONTINUATION_RECORD - all continuation records of
     * multiple payloads
     * - MULTI_PAYLOAD_LAST_RECORD - last payload of multiple payloads
     *
     * @param block zero-based block index; the record group sent is block % 99 + 1,
     * and the file name is only included for block 0
     *
     * @param data bytes included in this payload
     *
     * @param writeOptions fileName, unpack, fastDownload
     *
     * @return byte array specific to the FILE_WRITE UPP message
     */
    public static byte[] createFileWritePayload(final int record, final int block,
            final ImmutableByteBuffer data, final UppFileWriteOptions writeOptions) {
        final UppPayloadBuilder builder = new UppPayloadBuilder();
        builder.add(record) // set the record type
                .add(EIGHT_BIT_ENCODING_FLAG) // 8-bit encoding
                .add((block % 99) + 1, 2) // record group
                .add("0000") // reserved
                .add(writeOptions.isUnpack())
                .add(writeOptions.isFastDownload());
        // Only the first block carries the file name, followed by a field separator. Later blocks
        // go straight from the flags to the data.
        if (block == 0) {
            builder.add(writeOptions.getFileNameBytes()).fs();
        }
        builder.add(data);
        return builder.build();
    }
}
