package com.valrefen.poilib.flow;

import java.util.Locale;

/**
 * POI event for file write progress.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class FileWritePoiEvent extends PoiEvent
{
    private final String filename;
    private final double percentDone;

    /**
     * Construct this event.
     *
     * @param fn  The filename.
     * @param pct The percent complete (0.0 to 1.0, inclusive).
     */
    public FileWritePoiEvent(String fn, double pct)
    {
        super(PoiEventType.FILE_PROGRESS);
        filename = fn;
        percentDone = pct;
    }

    /**
     * Get the percent complete.
     *
     * @return A double value between 0.0 and 1.0, inclusive.
     */
    public double getPercentDone()
    {
        return percentDone;
    }

    /**
     * Get the filename of the file being written.
     *
     * @return The filename given when starting the file write process.
     */
    public String getFilename()
    {
        return filename;
    }

    @Override
    public String toString()
    {
        // The fraction is scaled to a whole percent and truncated rather than rounded, so 0.999
        // prints as 99. The value is not range-checked, so a fraction above 1.0 prints above 100.
        return String.format(Locale.US, "File write progress for %s: %d", this.getFilename(),
                             (int) (this.getPercentDone() * 100));
    }
}
