package com.valrefen.poilib.flow;

import com.valrefen.poilib.InteracData;

/**
 * POI event for key exchange.
 */
public class KeyExchangeEvent extends PoiEvent
{
    private final InteracData interacData;

    /**
     * Construct this event.
     *
     * @param interacData Any data that needs to be available during key exchange.
     */
    public KeyExchangeEvent(InteracData interacData)
    {
        // The INTERAC data is stored as given, and may be null.
        super(PoiEventType.KEY_EXCHANGE);
        this.interacData = interacData;
    }

    /**
     * Get the interac data.
     *
     * @return The interac data.
     */
    public InteracData getInteracData()
    {
        return interacData;
    }
}
