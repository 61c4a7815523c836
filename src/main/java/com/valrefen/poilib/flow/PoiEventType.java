/*
 * Kinds of event a PoiEvent can carry, each fixed by a subclass constructor.
 */
package com.valrefen.poilib.flow;

/**
 * Types of event.
 *
 * @see PoiEvent
 */
public enum PoiEventType
{
    INFORMATIONAL,
    FILE_PROGRESS,
    PAYMENT_START,
    AUTHORIZE,
    FOLLOWUP,
    REQUEST_COMPLETE,
    REQUEST_FAILED,
    DISPLAY,
    KEY_EXCHANGE,
    LOOKUP_DCC_RATES
}
