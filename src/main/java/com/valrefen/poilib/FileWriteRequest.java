/*
 * Immutable bundle of a file's name, its content stream and declared byte size, and an optional
 * map of extra flags, describing one file to write to a POI.
 */
package com.valrefen.poilib;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Wraps an InputStream and meta data about a file to be written to a POI.
 */
public final class FileWriteRequest
{
    /**
     * Key strings available for the extraInfo map; nothing in this class looks them up.
     */
    public final static String FILENAME = "filename";
    public final static String ISFIRMWARE = "isfirmware";

    private final long size;
    private final InputStream data;
    private final String filename;

    /**
     * Optional metadata such as flags
     */
    private final HashMap<String, Object> extraInfo;

    /**
     * The stream and map are kept by reference, so changes the caller makes to the map later show
     * through getExtraInfo.
     */
    public FileWriteRequest(final String filename,
                            final InputStream data,
                            final long size,
                            final HashMap<String, Object> extraInfo)
    {
        this.filename = filename;
        this.data = data;
        this.size = size;
        this.extraInfo = extraInfo;
    }

    public String getFilename()
    {
        return filename;
    }

    public InputStream getInputStream()
    {
        return data;
    }

    public long getSize()
    {
        return size;
    }

    public HashMap<String, Object> getExtraInfo()
    {
        return extraInfo;
    }
}
