package com.valrefen.poilib.flow;

/**
 * POI event carrying a message for information only (nothing failed, nothing to do).
 *
 * @see PoiEvent
 */
public class InformationalPoiEvent extends PoiEvent
{
    private final String message;

    /**
     * Construct this event.
     *
     * @param message The informational message.
     */
    public InformationalPoiEvent(String message)
    {
        // The type is fixed to INFORMATIONAL, so listeners can tell this event apart by type
        // alone.
        super(PoiEventType.INFORMATIONAL);
        this.message = message;
    }

    /**
     * Get the informational message.
     *
     * @return The message.
     */
    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        // A null message shows as "Info: null".
        return "Info: " + message;
    }
}
