package com.valrefen.poilib.flow;

/**
 * Base class for POI events.
 * <br>
 * <strong>PoiEvent is NOT intended to be used as a parameter type in any external-facing APIs.</strong>, where
 * specific callbacks must be used.
 * <br>
 * For example, to listen for events, callers must use onEvent(PaymentDataPoiEvent dataEvent) instead of
 * onEvent(PoiEvent poiEvent). Using the second form will perform unnecessary run-time checks or worse, cause
 * ClassCastException.
 *
 * @see PoiEventType
 * @see PoiEventListener
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class PoiEvent
{
    private final PoiEventType type;

    /**
     * Construct an event.
     *
     * @param type The type of event that occurred.
     */
    public PoiEvent(PoiEventType type)
    {
        this.type = type;
    }

    /**
     * Get the type of event.
     *
     * @return The type of event that occurred.
     */
    public PoiEventType getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        // Includes Object.toString of this instance, so subclasses that do not override it still
        // show the class name and hash.
        return String.format("%s: PoiEvent type: %s", super.toString(), this.type.name());
    }

    /**
     * Get the value of this event
     * Cast to subclass
     *
     * @param <T>   The value type.
     *
     * @return The value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue()
    {
        // An unchecked cast: a wrong T does not fail here but at the caller's assignment, as
        // ClassCastException. Example: String s = event.getValue() fails at the caller.
        return (((T) this));
    }
}
