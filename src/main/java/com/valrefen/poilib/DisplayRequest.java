/*
 * Immutable request to show a named display on the device, carrying caller-typed metadata and
 * label edits. The shorter constructors chain into the five-argument one, so omitted flags default
 * to debug off and a response required.
 */
package com.valrefen.poilib;

@SuppressWarnings("WeakerAccess")
public final class DisplayRequest<T>
{
    private final boolean requiresResponse;
    private final String filename;
    /**
     * The type parameter T lets each caller attach its own metadata shape; this class never
     * inspects it.
     */
    private final T metadata;
    private final PoiLabelCollection edits;
    private final boolean debug;

    public DisplayRequest(final String filename,
                          final T metadata,
                          final PoiLabelCollection edits)
    {
        this(filename, metadata, edits, false);
    }

    public DisplayRequest(final String filename,
                          final T metadata,
                          final PoiLabelCollection edits,
                          final boolean debug)
    {
        this(filename, metadata, edits, debug, true);
    }

    public DisplayRequest(final String filename,
                          final T metadata,
                          final PoiLabelCollection edits,
                          final boolean debug,
                          final boolean requiresResponse)
    {
        this.filename = filename;
        this.metadata = metadata;
        this.edits = edits;
        this.debug = debug;
        this.requiresResponse = requiresResponse;
    }

    public String getFilename() { return filename; }

    public boolean isDebug() { return debug; }

    public T getMetadata() { return metadata; }

    public PoiLabelCollection getEdits() { return edits; }

    public boolean requiresResponse()
    {
        // True unless the five-argument constructor was given false; both shorter constructors
        // pass true.
        return requiresResponse;
    }
}
