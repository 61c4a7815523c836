package com.valrefen.poilib.flow;

/**
 * A listener for POI events.
 */
@FunctionalInterface
public interface PoiEventListener
{
    /**
     * Invoked when a POI event occurs.
     *
     * @param poiEvent The event.
     */
    void onEvent(PoiEvent poiEvent);
}
