package com.valrefen.poilib.flow;

import com.valrefen.poilib.PaymentData;

/**
 * POI event for followups (not tipping).
 */
public class FollowupEvent extends PoiEvent
{
    private final PaymentData data;

    /**
     * Construct an event.
     *
     * @param data The payment data for the followup.
     */
    public FollowupEvent(PaymentData data)
    {
        // The payment data is stored without a null check, so getData can return null.
        super(PoiEventType.FOLLOWUP);
        this.data = data;
    }

    /**
     * Get the payment data.
     *
     * @return The payment data.
     */
    public PaymentData getData()
    {
        return data;
    }
}
