/*
 * Immutable result of a file write, holding the written file's name and a flag telling whether the
 * file was handled as firmware.
 */
package com.valrefen.poilib;

/**
 * Response information for a File Write Result
 */
public final class FileWriteResponse
{
    private final String filename;
    private final boolean firmware;

    public FileWriteResponse(final String filename, final boolean firmware)
    {
        this.filename = filename;
        this.firmware = firmware;
    }

    public String getFilename()
    {
        return filename;
    }

    public boolean isFirmware()
    {
        return firmware;
    }
}
