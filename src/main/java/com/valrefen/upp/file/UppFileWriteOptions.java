package com.valrefen.upp.file;

import com.valrefen.upp.UppConstants;

/**
 * Immutable per-file options for FILE_WRITE. The name is validated and encoded once at
 * construction.
 */
public class UppFileWriteOptions {
    /**
     * Limit is in encoded bytes, not characters, and 30 bytes is itself allowed.
     */
    private static final int MAX_FILENAME_SIZE = 30;

    private final boolean unpack;
    private final boolean fastDownload;
    private final boolean isFirmware;
    private final String fileName;
    private final byte[] fileNameBytes;

    /**
     * Creates an UPP File Write options.
     *
     * @param fileName The filename to be written.
     * @param unpack Whether to set the unpack flag.
     * @param fastDownload Whether to set the fast download flag.
     * @param isFirmware If this is firmware.
     */
    public UppFileWriteOptions(final String fileName, final boolean unpack, final boolean fastDownload,
            final boolean isFirmware) {
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot have empty filename!");
        }
        this.fileName = fileName;
        // Encoded in the UPP charset so that the length check matches the bytes actually sent.
        fileNameBytes = fileName.getBytes(UppConstants.UPP_CHARSET);
        if (fileNameBytes.length > MAX_FILENAME_SIZE) {
            throw new IllegalArgumentException("Filename is too long! Must be under 30 characters!");
        }

        this.unpack = unpack;
        this.fastDownload = fastDownload;
        this.isFirmware = isFirmware;
    }

    public boolean isUnpack() {
        return unpack;
    }

    public boolean isFastDownload() {
        return fastDownload;
    }

    public boolean isFirmware() {
        return isFirmware;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the internal array itself, so callers must not modify it.
     */
    public byte[] getFileNameBytes() {
        return fileNameBytes;
    }
}
