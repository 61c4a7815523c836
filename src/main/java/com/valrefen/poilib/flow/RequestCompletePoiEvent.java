package com.valrefen.poilib.flow;

/**
 * POI event for request completion
 *
 * @see PoiEvent
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class RequestCompletePoiEvent extends PoiEvent
{

    private final ResultType type;
    private final Object data;

    public RequestCompletePoiEvent(ResultType type, Object data)
    {
        super(PoiEventType.REQUEST_COMPLETE);
        this.type = type;
        this.data = data;
    }

    /**
     * Get the data from the event.
     *
     * @param <T>   The expected type of the data.
     *
     * @return The data.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData()
    {
        // Unchecked like PoiEvent.getValue: a wrong T throws ClassCastException at the caller, and
        // null data returns null for any T.
        return (T) data;
    }

    /**
     * Use this type to ensure the expected data is converted to the right type
     *
     * @return the ResultType
     */
    public ResultType getResultType()
    {
        return this.type;
    }

    // This tells the caller which concrete type getData holds before casting.
    public enum ResultType
    {
        CARD_DATA,
        PAYMENT_COMPLETE,
        FILE_WRITE_COMPLETE,
        DIRECT_MESSAGE,
        READ_CONFIG_COMPLETE,
        SET_CONFIG_COMPLETE,
        POLL_COMPLETE,
        TIP_COMPLETE,
        DEVICE_INFO_COMPLETE,
        POS_FLOW,
        BARDCODE_DATA,
        DEVICE_FILES_INFO,
        SIG_CAP_COMPLETE,
        PRINT_SUCCESS,
        PRINT_FAILURE
    }

    @Override
    public String toString()
    {
        return String.format("%s PoiEvent. Type: %s. Data: %s", PoiEventType.REQUEST_COMPLETE.name(),
                             this.getResultType().name(), this.data);
    }


}
